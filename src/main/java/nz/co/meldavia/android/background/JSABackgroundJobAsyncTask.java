package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a job once in the background and delivers its result to onPostExecute on the UI thread.
 * The result is the job's, or handleException's when the job throws (null for most jobs).
 *
 * @param <T> the result of the job
 */
public class JSABackgroundJobAsyncTask<T> extends AsyncTask<Void, Void, T> {

	private final JSABackgroundJob<T> mJob;
	private final Context mContext;
	private final Bundle mBundle;
	private final Handler mUiThreadHandler;

	/**
	 * @param job the job to run
	 * @param context the context the job runs in
	 * @param bundle the job's parameters
	 */
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
		super();
		mJob = job;
		mContext = context;
		mBundle = bundle;
		mUiThreadHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected T doInBackground(Void... params) {
		return JSABackgroundJob.Helper.execute(mJob, mContext, mBundle, mUiThreadHandler);
	}
}
