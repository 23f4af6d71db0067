/*
 * Sends an agent enquiry for one listing to the server as a URL-encoded POST. It shows a toast
 * before sending and another after, and broadcasts either "sendAgentEnquiryComplete" or
 * "sendAgentEnquiryFailed". buildBundleAgentEnquiry packs the request that execute later reads
 * back under a shared key. execute returns 0 whether or not the server accepted the enquiry.
 * handleException sends the same failure broadcast and long toast, then returns 1, so callers can
 * tell a thrown error from a completed request.
 */
package nz.co.bratebex.android.lib.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.rest.RESAgentEnquiryResource;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

public final class RESAgentEnquiryJob extends RESServerRequestJob<Integer> {
	/**
	 * Bundle key shared by buildBundleAgentEnquiry and execute; both must use it for the request
	 * to round-trip.
	 */
	private static final String AGENT_ENQUIRY_REQUEST = "agentEnquiryRequest";

	public static Bundle buildBundleAgentEnquiry(RESAgentEnquiryResource.AgentEnquiryRequest agentEnquiryRequest) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(AGENT_ENQUIRY_REQUEST, agentEnquiryRequest);
		return bundle;
	}

	@Override
	public Integer execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception {
		final RESAgentEnquiryResource.AgentEnquiryRequest agentEnquiryRequest = bundle != null ? (RESAgentEnquiryResource.AgentEnquiryRequest) bundle.getSerializable(AGENT_ENQUIRY_REQUEST) : null;

		// Posted through the handler that was passed in, not shown directly, so the toast is
		// displayed from that handler's thread.
		uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.sending_enquiry)));

		final List<NameValuePair> pairs = agentEnquiryRequest.getPairs();
		// The encoded pairs feed the URL built below, and the raw pairs are posted as the body;
		// with null pairs the content is null.
		final String content = pairs != null ? encodePairs(pairs) : null;
		final String url = constructUrlHttp(RESAgentEnquiryResource.Url.getRequestPath(agentEnquiryRequest.getListingId()), null, content);
		final HttpResponse response = postUrlEncoded(url, pairs);
		// Only 202 Accepted counts as success, so a 200 or 201 reply still takes the failure
		// broadcast and error toast.
		final boolean success = response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED;
		JSABroadcastSender.sendBroadcast(context, success ? "sendAgentEnquiryComplete" : "sendAgentEnquiryFailed");

		if (success) {
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.enquiry_sent)));
		} else {
			uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_sending_agent_enquiry), Toast.LENGTH_LONG));
		}

		return 0;
	}

	@Override
	public Integer handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler) {
		// Any exception, whether from the network or from reading the request, gives listeners the
		// same failure signal as a non-202 reply.
		JSABroadcastSender.sendBroadcast(context, "sendAgentEnquiryFailed");

		uiThreadHandler.post(new JSAShowToastRunnable(context, context.getString(R.string.error_sending_agent_enquiry), Toast.LENGTH_LONG));

		JSALogUtil.e("error in " + this.getClass().getSimpleName(), e);
		return 1;
	}
}
