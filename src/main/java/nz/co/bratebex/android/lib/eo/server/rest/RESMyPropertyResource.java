/*
 * Supplies the my-property listings and registration paths, and a registration request that holds
 * email, password and name. Equality and hashing cover all three fields, and getPairs turns them
 * into form parameters for Apache HttpClient.
 */
package nz.co.bratebex.android.lib.eo.server.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.util.JSAObjectUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public interface RESMyPropertyResource {
    public static class Url {

        public static String getListingsRequestPath() {
            return "/1/my-property/listings";
        }

        public static String getRegisterRequestPath() {
            return "/1/my-property/register";
        }
    }

    public static final class RegisterRequest implements Serializable {
        private static final long serialVersionUID = 1321165093953610869L;

        private String email;
        private String password;
        private String name;

        public RegisterRequest(String email, String password, String name) {
            this.email = email;
            this.password = password;
            this.name = name;
        }

        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object != null && object instanceof RegisterRequest) {
                RegisterRequest request = (RegisterRequest)object;
                equals = JSAObjectUtil.equals(email, request.email)
                        && JSAObjectUtil.equals(password, request.password)
                        && JSAObjectUtil.equals(name, request.name);
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode treats null elements as 0, so requests with missing fields still
            // hash without error.
            return Arrays.hashCode(new Object[] { email, password, name });
        }

        /**
         * Builds a new list on every call, always in the order email, password, name; a null field
         * becomes a pair with a null value.
         */
        public List<NameValuePair> getPairs() {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("email", email));
            pairs.add(new BasicNameValuePair("password", password));
            pairs.add(new BasicNameValuePair("name", name));
            return pairs;
        }
    }
}
