package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs several methods one after another in the background and delivers their results to
 * onPostExecute, in the order of the methods. A cancelled task stops before its next method.
 */
public class JSABackgroundJobMultiAsyncTask extends AsyncTask<Void, Void, List<Object>> {

	private final List<BackgroundJobMethod<?>> mMethods;
	private final Context mContext;

	/**
	 * @param methods the methods to run, in order
	 * @param context the context the methods were built for
	 */
	public JSABackgroundJobMultiAsyncTask(List<BackgroundJobMethod<?>> methods, Context context) {
		super();
		mMethods = methods;
		mContext = context;
	}

	@Override
	protected List<Object> doInBackground(Void... params) {
		List<Object> results = new ArrayList<Object>();
		for (BackgroundJobMethod<?> method : mMethods) {
			if (isCancelled()) {
				break;
			}
			results.add(method.execute());
		}
		return results;
	}

	/**
	 * One step of the task.
	 *
	 * @param <T> the step's result
	 */
	public static interface BackgroundJobMethod<T> {
		public T execute();
	}
}
