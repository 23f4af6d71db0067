package nz.co.meldavia.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread support.
 */
public class JSAThreadUtil {

	/**
	 * A lock that any thread may release, for one thread to wait until another has finished a
	 * piece of work: the waiting thread calls {@link #lock()}, hands the work to the other
	 * thread, which calls {@link #unlock()} when done, and then calls {@link #waitOnLock()}.
	 */
	public static class BinaryLock {

		// True while the lock is held
		private boolean mLocked;

		/**
		 * Takes the lock, first waiting for it to be released if it is held.
		 */
		public synchronized void lock() {
			waitOnLock();
			mLocked = true;
		}

		/**
		 * Releases the lock and wakes the threads waiting on it. Any thread may call this.
		 */
		public synchronized void unlock() {
			mLocked = false;
			notifyAll();
		}

		/**
		 * Waits until the lock is released; returns at once if it is not held. An interrupt does
		 * not end the wait, but the thread's interrupted status is set again on return.
		 */
		public synchronized void waitOnLock() {
			boolean interrupted = false;
			while (mLocked) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @return True if the current thread is the main (UI) thread.
	 */
	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs the runnable on the main (UI) thread: at once when called on that thread, otherwise
	 * posted to the main looper.
	 * 
	 * @param runnable The work to run.
	 */
	public static void runOnUiThread(Runnable runnable) {
		if (isUiThread()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
