package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends broadcasts inside the application, to the JSABroadcastHandlers that handle the action.
 * May be called from any thread; receivers get the broadcast on the UI thread.
 */
public final class JSABroadcastSender {

	private JSABroadcastSender() {
	}

	public static void sendBroadcast(Context context, String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}
}
