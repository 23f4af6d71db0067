package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * A unit of work run off the UI thread by a JSABackgroundJobIntentService, a
 * JSABackgroundJobAsyncTask or directly through Helper.execute. A job instance may be shared by
 * several threads, and runners create jobs through their public no-argument constructors.
 *
 * @param <T> the result of the job
 */
public interface JSABackgroundJob<T> {

	/**
	 * Does the work.
	 *
	 * @param context the context to work in
	 * @param bundle the job's parameters, or null when the job was started without any
	 * @param uiThreadHandler a handler on the UI thread, for posting toasts and other UI work
	 * @return the result
	 * @throws Exception when the work fails; handleException then gives the result
	 */
	public T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception;

	/**
	 * Called instead of returning a result when execute throws.
	 *
	 * @return the result to give in place of execute's
	 */
	public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler);

	/**
	 * Ends an asynchronous job.
	 */
	public static interface JobTerminator {
		public void terminate();
	}

	/**
	 * A job that is finished when execute returns. Unless the job handles its exceptions itself, a
	 * failure gives a null result.
	 */
	public static abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {
		public SimpleBackgroundJob() {
		}

		@Override
		public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler) {
			return null;
		}
	}

	/**
	 * A job that goes on after execute returns, typically in callbacks, until it calls
	 * getJobTerminator().terminate(). Its execute runs on a thread of its own with a Looper, so
	 * callbacks it registers without naming a Looper are delivered on that thread, and the runner
	 * waits until the job terminates. The value execute returns is the job's result.
	 */
	public static abstract class SimpleAsynchronousBackgroundJob<T> implements JSABackgroundJob<T> {

		private JobTerminator mJobTerminator;

		private final ThreadLocal<JobTerminator> mThreadJobTerminator = new ThreadLocal<JobTerminator>();

		public SimpleAsynchronousBackgroundJob() {
		}

		/**
		 * @return the terminator of the current run
		 */
		public JobTerminator getJobTerminator() {
			JobTerminator threadJobTerminator = mThreadJobTerminator.get();
			return threadJobTerminator != null ? threadJobTerminator : mJobTerminator;
		}

		void setJobTerminator(JobTerminator jobTerminator) {
			mThreadJobTerminator.set(jobTerminator);
			mJobTerminator = jobTerminator;
		}
	}

	/**
	 * Runs jobs on the calling thread.
	 */
	public static final class Helper {

		private static final String TAG = "JSABackgroundJob";

		private Helper() {
		}

		/**
		 * Runs the job and returns its result, or handleException's result when it throws. For an
		 * asynchronous job this returns once the job has terminated.
		 *
		 * @param bundle the job's parameters; may be null
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler) {
			if (job instanceof SimpleAsynchronousBackgroundJob) {
				return executeAsynchronous((SimpleAsynchronousBackgroundJob<T>) job, context, bundle, uiThreadHandler);
			}
			try {
				return job.execute(context, bundle, uiThreadHandler);
			} catch (Exception exception) {
				Log.w(TAG, job.getClass().getName() + " failed", exception);
				return job.handleException(context, bundle, exception, uiThreadHandler);
			}
		}

		private static <T> T executeAsynchronous(final SimpleAsynchronousBackgroundJob<T> job, final Context context, final Bundle bundle, final Handler uiThreadHandler) {
			final HandlerThread thread = new HandlerThread(job.getClass().getSimpleName());
			thread.start();
			final CountDownLatch terminated = new CountDownLatch(1);
			// The job may terminate inside execute, before its result is stored.
			final CountDownLatch executed = new CountDownLatch(1);
			final JobTerminator terminator = new JobTerminator() {
				@Override
				public void terminate() {
					thread.quit();
					terminated.countDown();
				}
			};
			final Object[] result = new Object[1];
			new Handler(thread.getLooper()).post(new Runnable() {
				@Override
				public void run() {
					job.setJobTerminator(terminator);
					try {
						result[0] = job.execute(context, bundle, uiThreadHandler);
					} catch (Exception exception) {
						Log.w(TAG, job.getClass().getName() + " failed", exception);
						result[0] = job.handleException(context, bundle, exception, uiThreadHandler);
						terminator.terminate();
					} finally {
						executed.countDown();
					}
				}
			});
			try {
				terminated.await();
				executed.await();
			} catch (InterruptedException exception) {
				thread.quit();
				Thread.currentThread().interrupt();
			}
			@SuppressWarnings("unchecked")
			T out = (T) result[0];
			return out;
		}
	}
}
