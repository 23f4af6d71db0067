package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Receives the broadcasts that a JSABroadcastHandler handles.
 */
public interface JSABroadcastReceiver {

	/**
	 * Called on the UI thread.
	 *
	 * @param action the broadcast's action
	 * @param data the broadcast intent
	 */
	public void onReceiveBroadcast(String action, Intent data);
}
