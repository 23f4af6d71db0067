package nz.co.meldavia.android.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that runs its job once for each start, with the start intent's extras as the job's
 * bundle, on up to maxThreadCount threads at once. All the threads share the one job instance. The
 * service stops itself when no run is left.
 *
 * Subclasses give Android a public no-argument constructor that picks the job.
 */
public class JSABackgroundJobIntentService extends Service {

	private static final String TAG = "JSABackgroundJobIntentService";

	private final JSABackgroundJob<?> mJob;
	private final int mMaxThreadCount;
	/** Runs that take longer than this many milliseconds are logged as slow; 0 logs none */
	private final long mSlowJobLogMs;

	private ExecutorService mExecutor;
	private Handler mUiThreadHandler;
	/** Runs started and not yet finished */
	private int mPendingCount;
	private int mLastStartId;

	/**
	 * @param job the job run for each start
	 * @param maxThreadCount how many runs may go on at once
	 * @param slowJobLogMs runs taking longer than this many milliseconds are logged, with their
	 *            duration; 0 turns the logging off
	 */
	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long slowJobLogMs) {
		super();
		mJob = job;
		mMaxThreadCount = maxThreadCount;
		mSlowJobLogMs = slowJobLogMs;
	}

	/**
	 * Starts the service with the bundle as the extras of its intent.
	 */
	protected static void startService(Context context, Class<? extends Service> serviceClass, Bundle bundle) {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtras(bundle);
		context.startService(intent);
	}

	/**
	 * Stops the service. Runs in progress are interrupted.
	 */
	public static void stopService(Context context, Class<?> serviceClass) {
		context.stopService(new Intent(context, serviceClass));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newFixedThreadPool(mMaxThreadCount);
		mUiThreadHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Bundle bundle = (intent != null) ? intent.getExtras() : null;
		synchronized (this) {
			mPendingCount++;
			mLastStartId = startId;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					runJob(bundle);
				} finally {
					onRunFinished();
				}
			}
		});
		return START_NOT_STICKY;
	}

	private void runJob(Bundle bundle) {
		long start = SystemClock.elapsedRealtime();
		JSABackgroundJob.Helper.execute(mJob, this, bundle, mUiThreadHandler);
		long duration = SystemClock.elapsedRealtime() - start;
		if (mSlowJobLogMs > 0 && duration > mSlowJobLogMs) {
			Log.w(TAG, mJob.getClass().getName() + " took " + duration + " ms");
		}
	}

	private synchronized void onRunFinished() {
		mPendingCount--;
		if (mPendingCount == 0) {
			// Ignored by Android when a later start has arrived since.
			stopSelf(mLastStartId);
		}
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdownNow();
		super.onDestroy();
	}
}
