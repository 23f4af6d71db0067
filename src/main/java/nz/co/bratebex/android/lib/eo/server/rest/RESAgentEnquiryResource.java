/*
 * Builds the path and form fields for sending an enquiry about one listing. Url.getRequestPath
 * places the listing id in the path. AgentEnquiryRequest carries that id together with the email,
 * phone and message text. Callers take the id from getListingId for the path and the other three
 * values from getPairs for the body. Requests compare and hash on all four values.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public interface RESAgentEnquiryResource {
    public static class Url {

        /**
         * For listing 42 this gives "/1/listings/42/agent-enquiry".
         */
        public static String getRequestPath(int listingId) {
            final StringBuilder path = new StringBuilder();
            path.append("/1/listings/");
            path.append(listingId);
            path.append("/agent-enquiry");
            return path.toString();

        }
    }

    public final static class AgentEnquiryRequest implements Serializable {
        private static final long serialVersionUID = 1321165093953610869L;
        private int mListingId;
        private String mEmail, mPhone, mText;

        public AgentEnquiryRequest(int listingId, String email, String phone, String text) {
            mListingId = listingId;
            mEmail = email;
            mPhone = phone;
            mText = text;
        }

        /**
         * Two requests are equal only when the listing ids match and each of the three strings
         * matches through JSAObjectUtil.equals.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof AgentEnquiryRequest) {
                final AgentEnquiryRequest compare = (AgentEnquiryRequest) object;
                if (mListingId == compare.mListingId
                        && JSAObjectUtil.equals(mEmail, compare.mEmail)
                        && JSAObjectUtil.equals(mPhone, compare.mPhone)
                        && JSAObjectUtil.equals(mText, compare.mText)) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // The id is boxed into the array, and Arrays.hashCode counts a null element as 0, so a
            // request with a null email, phone or text still hashes.
            return Arrays.hashCode(new Object[] { mListingId, mEmail, mPhone, mText });
        }

        public int getListingId() {
            return mListingId;
        }

        /**
         * Builds a new list on each call, in the order email, phone, text. The listing id is left
         * out because it travels in the path. Null values go into the pairs as they are.
         */
        public List<NameValuePair> getPairs() {
            final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

            pairs.add(new BasicNameValuePair("email", mEmail));
            pairs.add(new BasicNameValuePair("phone", mPhone));
            pairs.add(new BasicNameValuePair("text", mText));
            return pairs;
        }
    }
}
