package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Passes the application's broadcasts of the given actions (sent by JSABroadcastSender) to a
 * JSABroadcastReceiver, between startHandling and stopHandling.
 */
public class JSABroadcastHandler {

	private final Context mContext;
	private final JSABroadcastReceiver mReceiver;
	private final String[] mActions;
	private final BroadcastReceiver mBroadcastReceiver;
	private boolean mHandling;

	/**
	 * @param context the application context, which outlives the receiver's screens
	 * @param receiver gets the broadcasts
	 * @param actions the actions handled
	 */
	public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, String[] actions) {
		mContext = context;
		mReceiver = receiver;
		mActions = actions;
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mReceiver.onReceiveBroadcast(intent.getAction(), intent);
			}
		};
	}

	/**
	 * Starts passing broadcasts on. Calling it again while handling changes nothing.
	 */
	public void startHandling() {
		if (mHandling) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		for (String action : mActions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, filter);
		mHandling = true;
	}

	public void stopHandling() {
		if (!mHandling) {
			return;
		}
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
		mHandling = false;
	}
}
