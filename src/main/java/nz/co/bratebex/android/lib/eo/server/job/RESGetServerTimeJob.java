/*
 * Fetches the server's current time from the /1/servertime/ endpoint and decodes the "time" value
 * of the JSON body into a Date. On failure, handleException logs the exception, shows a toast only
 * in debug builds, and returns null.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Date;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.util.RESListingUtil;

import org.apache.http.HttpResponse;

@SuppressWarnings("serial")
public final class RESGetServerTimeJob extends RESServerRequestJob<Date> {

	@Override
	public Date execute(Context context, Bundle data, Handler handler) throws Exception {

		String url = constructUrlHttp("/1/servertime/");
		HttpResponse response = get(url);

		// A null response is turned into an exception so the failure takes the exception path
		// instead of being unzipped.
		if (response == null) {
			throw new IllegalStateException();
		}

		JsonResponseBody result = mapResult(JsonResponseBody.class, unzip(response));
		return RESListingUtil.decodeDate(result.time, null);
	}

	@Override
	public Date handleException(Context context, Bundle data, Exception e, Handler handler) {

		if (RESApplicationBase.isDebugging()) {
			handler.post(new JSAShowToastRunnable(context, "error getting server time", Toast.LENGTH_LONG));
		}
		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return null;
	}

	/**
	 * Holds only the value decoded from the response body; the field name must match the JSON
	 * property "time".
	 */
	@SuppressWarnings("unused")
	private final static class JsonResponseBody {

		public String time;
	}
}
