/*
 * Runs each started Intent one at a time on a private HandlerThread, created together with the
 * service object. onStartCommand queues each Intent as a message. The thread's ServiceHandler
 * hands each message to onHandleMessage, which passes the Intent to the subclass's onHandleIntent
 * in arrival order. The service keeps running after the queue empties, until
 * stopSelfOnServiceThread or onDestroy quits the thread.
 */
package nz.co.meldavia.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;

public abstract class JSASingleThreadedService extends Service {
	
	private final HandlerThread mThread;
	private ServiceHandler mServiceHandler;
	private final String mName;
	
	private boolean mRedeliver;
	
	
	public JSASingleThreadedService(String name) {
		super();
		// Must be set before the next line, because getServiceThreadName reads it while the thread
		// is created.
		mName = name;
		mThread = new HandlerThread(getServiceThreadName(), getServiceThreadPriority() );
		mThread.start();
		mServiceHandler = new ServiceHandler(mThread.getLooper());
	}
	
	
	protected int getServiceThreadPriority() {
		return Process.THREAD_PRIORITY_BACKGROUND;
	}

	protected void setServiceThreadPriority(int priority) {
		// Thread.setPriority takes Java's 1 to 10 scale and throws IllegalArgumentException
		// outside it, unlike the Process priority value used at construction.
		mThread.setPriority(priority);
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// JSASingleThreadedService doesnt allow binding to the service
		return null;
	}
	
	
	public void setIntentRedelivery(boolean enabled) {
		mRedeliver = enabled;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = mServiceHandler.obtainMessage(0, intent);
		msg.arg1 = startId;
		// The startId travels in arg1; the default onHandleMessage ignores it, but an override can
		// read it.
		mServiceHandler.sendMessage(msg);
		// The flag is read at the moment each start command arrives, so setIntentRedelivery must
		// be called before then to affect that Intent.
		return mRedeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}
	
	
	protected abstract void onHandleIntent(Intent intent);
	
	
	protected String getServiceThreadName() {
		return "JSASingleThreadedService [" + mName + "]";
	}
	
	protected void setServiceThreadName(String name) {
		mThread.setName(name);
	}
	
	
	@SuppressLint("HandlerLeak")
    protected final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			JSASingleThreadedService.this.onHandleMessage(msg);
		}
	}
	
	
	protected void onHandleMessage(@NonNull Message msg) {
		// Runnables posted to this handler run through their own run() rather than handleMessage,
		// so runOnServiceThread's posts never reach this cast.
		Intent i = (Intent) msg.obj;
		onHandleIntent(i);
	}
	
	
	protected Handler getServiceHandler() {
		return mServiceHandler;
	}
	
	protected int getServiceThreadId() {
		return mThread.getThreadId();
	}
	
	
	protected boolean isServiceThread() {
		return Thread.currentThread() == mThread;
	}
	
	protected void assertServiceThread() {
		if (!isServiceThread()) {
			Thread t = Thread.currentThread();
			throw new IllegalStateException("expected service thread but was " + t.getName() );
		}
	}
	
	
	protected boolean isUiThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	protected void assertUiThread() {
		if (!isUiThread()) {
			Thread t = Thread.currentThread();
			throw new IllegalStateException("expected ui thread but was " + t.getName() );
		}
	}
	

	protected void runOnServiceThread(Runnable runnable) {
		if (Thread.currentThread() != mThread) {
			mServiceHandler.post(runnable);
		} else {
			// Runs inline when already on the service thread, ahead of anything still queued.
			runnable.run();	
		}
	}
	
	
	protected void runOnUiThread(Runnable runnable) {
		Thread uiThread = Looper.getMainLooper().getThread();
		if (Thread.currentThread() != uiThread) {
			new Handler(Looper.getMainLooper()).post(runnable);
		} else {
			runnable.run();
		}
	}


	protected void stopSelfOnServiceThread() {
		assertServiceThread();
		
		// Quitting the looper drops any Intents still queued; the assert above ensures this runs
		// on the service thread itself.
		mThread.quit();
		stopSelf();
	}
	

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}
}
