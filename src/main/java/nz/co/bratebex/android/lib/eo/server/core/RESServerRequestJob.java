package nz.co.bratebex.android.lib.eo.server.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public abstract class RESServerRequestJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T>
{
    /**
     * Constructs an API URL for use with HTTP
     *
     * @param path The path of the service to query
     * @throws Exception
     */
    protected static String constructUrlHttp(final String path) throws Exception
    {
        String url = "http://service.property-listings.example" + path;
        String signature = calculateApiSignature(path);
        List<JSATuple<String, String>> parameters = appendApiUrlParameters(new ArrayList<JSATuple<String, String>>(), signature);
        return appendUrlParameters(url, parameters);
    }

    /**
     * Constructs an API URL for use with HTTP
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String constructUrlHttp(final String path, final Map<String, String> parameters) throws Exception
    {
        String url = "http://service.property-listings.example" + path;
        List<JSATuple<String, String>> formattedParameters = formatParameters(parameters);
        String signature = calculateApiSignature(path, formattedParameters);
        formattedParameters = appendApiUrlParameters(formattedParameters, signature);
        return appendUrlParameters(url, formattedParameters);
    }

    /**
     * Constructs an API URL for use with HTTP
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String constructUrlHttp(final String path, final List<JSATuple<String, String>> parameters) throws Exception
    {
        String url = "http://service.property-listings.example" + path;
        String signature = calculateApiSignature(path, parameters);
        List<JSATuple<String, String>> newParameters = appendApiUrlParameters(parameters, signature);
        url = appendUrlParameters(url, newParameters);
        return url;
    }

    /**
     * Constructs an API URL for use with HTTP
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @param requestBody The request body (if the request is a POST or other body-based request)
     * @throws Exception
     */
    protected static String constructUrlHttp(final String path, final Map<String, String> parameters,
                                             final String requestBody) throws Exception
    {
        String url = "http://service.property-listings.example" + path;
        List<JSATuple<String, String>> formattedParameters = formatParameters(parameters);
        String signature = calculateApiSignature(path, formattedParameters, requestBody);
        formattedParameters = appendApiUrlParameters(formattedParameters, signature);
        return appendUrlParameters(url, formattedParameters);
    }

        /**
     * Constructs an API URL for use with HTTP
     *
     * @param path The path of the service to query
     * @throws Exception
     */
    protected static String constructUrlHttpAuthenticated(final String path) throws Exception
    {
        return constructUrlHttpAuthenticated(path, null);
    }

    /**
     * Constructs an API URL for use with HTTP
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String constructUrlHttpAuthenticated(final String path, final Map<String, String> parameters) throws Exception
    {
        return constructUrlHttpAuthenticated(path, parameters, null);
    }

        /**
     * Constructs an authenticated API URL for use with HTTP
     *
     * @param path        The path of the service to query
     * @param parameters  Additional parameters
     * @param requestBody The request body (if the request is a POST or other body-based request)
     * @throws Exception
     */
    protected static String constructUrlHttpAuthenticated(final String path, final Map<String, String> parameters,
                                                          final String requestBody) throws Exception
    {
        JSATuple<String, String> userCredentials = RESApplicationBase.getApplicationModelBase().getLoggedInUser();
        if (userCredentials != null)
        {
             return constructUrlHttpAuthenticated(path, parameters, requestBody, userCredentials.getA(), userCredentials.getB());
        }
        else
        {
             throw new IllegalStateException();
        }
    }

        /**
     * Constructs an authenticated API URL for use with HTTP
     *
     * @param path        The path of the service to query
     * @param parameters  Additional parameters
     * @param requestBody The request body (if the request is a POST or other body-based request)
     * @throws Exception
     */
    protected static String constructUrlHttpAuthenticated(final String path, final Map<String, String> parameters,
                                                          final String requestBody,
                                                          final String username, final String password) throws Exception
    {
        String url = "https://service.property-listings.example" + path;
        List<JSATuple<String, String>> formattedParameters = formatParameters(parameters);
        String signature = calculateApiSignature(path, username, password, formattedParameters, requestBody);
        formattedParameters = appendApiUrlParameters(formattedParameters, signature);
        return appendUrlParameters(url, formattedParameters);
    }


    /**
     * Constructs an API URL
     *
     * @param path The path of the service to query
     * @throws Exception
     */
    protected static String constructUrlHttps(final String path) throws Exception
    {
        String url = "https://service.property-listings.example" + path;
        String signature = calculateApiSignature(path);
        List<JSATuple<String, String>> parameters = appendApiUrlParameters(new ArrayList<JSATuple<String, String>>(), signature);
        return appendUrlParameters(url, parameters);
    }

    /**
     * Constructs an API URL
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String constructUrlHttps(final String path, final Map<String, String> parameters) throws Exception
    {
        String url = "https://service.property-listings.example" + path;
        List<JSATuple<String, String>> formattedParameters = formatParameters(parameters);
        String signature = calculateApiSignature(path, formattedParameters);
        formattedParameters = appendApiUrlParameters(formattedParameters, signature);
        return appendUrlParameters(url, formattedParameters);
    }


    /**
     * Constructs an API URL
     *
     * @param path        The path of the service to query
     * @param parameters  Additional parameters
     * @param requestBody The request body (if the request is a POST or other body-based request)
     * @throws Exception
     */
    protected static String constructUrlHttps(final String path, final Map<String, String> parameters,
                                              final String requestBody) throws Exception
    {
        String url = "https://service.property-listings.example" + path;
        List<JSATuple<String, String>> formattedParameters = formatParameters(parameters);
        String signature = calculateApiSignature(path, formattedParameters, requestBody);
        formattedParameters = appendApiUrlParameters(formattedParameters, signature);
        return appendUrlParameters(url, formattedParameters);
    }

    /**
     * Calculates the API signature to be used on a specific request
     *
     * @param path The path of the service to query
     * @throws Exception
     */
    protected static String calculateApiSignature(final String path) throws Exception
    {
        return calculateApiSignature(path, null, null, null, null);
    }

    /**
     * Calculates the API signature to be used on a specific request
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String calculateApiSignature(final String path,
                                                  final List<JSATuple<String, String>> parameters) throws Exception
    {
        return calculateApiSignature(path, null, null, parameters, null);
    }

    /**
     * Calculates the API signature to be used on a specific request
     *
     * @param path        The path of the service to query
     * @param parameters  Additional parameters
     * @param requestBody The request body (if the request is a POST or other body-based request)
     * @throws Exception
     */
    protected static String calculateApiSignature(final String path, final List<JSATuple<String,
            String>> parameters,
                                                  final String requestBody) throws Exception
    {
        return calculateApiSignature(path, null, null, parameters, requestBody);
    }


        /**
     * Calculates the API signature to be used on a specific request
     *
     * @param path The path of the service to query
     * @throws Exception
     */
    protected static String calculateApiSignature(final String path,
                                                  final String username, final String password) throws Exception
    {
        return calculateApiSignature(path, username, password, null, null);
    }

    /**
     * Calculates the API signature to be used on a specific request
     *
     * @param path       The path of the service to query
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String calculateApiSignature(final String path,
                                                  final String username, final String password,
                                                  final List<JSATuple<String, String>> parameters) throws Exception
    {
        return calculateApiSignature(path, username, password, parameters, null);
    }

    /**
     * Calculates the API signature to be used on a specific request
     *
     * @param path        The path of the service to query
     * @param parameters  Additional parameters
     * @param requestBody The request body (if the request is a POST or other body-based request)
     * @throws Exception
     */
    protected static String calculateApiSignature(final String path,
                                                  final String username, final String password,
                                                  final List<JSATuple<String, String>> parameters,
                                                  final String requestBody) throws Exception
    {
        StringBuilder signature = new StringBuilder();
        signature.append("YOUR_API_SECRET");
        signature.append(path);
        if (username != null)
        {
            signature.append(username);
        }
        if (password != null)
        {
            signature.append(password);
        }
        if (parameters != null)
        {
            signature.append(sortAndConcatenateParameters(parameters));
        }
        if (requestBody != null)
        {
            signature.append(requestBody);
        }

        return new String(Hex.encodeHex(DigestUtils.md5(signature.toString())));
    }

    /**
     * Sorts and encodes additional parameters to be used within the API request
     *
     * @param parameters Additional parameters
     * @throws Exception
     */
    protected static String sortAndConcatenateParameters(List<JSATuple<String, String>> parameters) throws Exception
    {
        ArrayList<String> parametersArray = new ArrayList<String>();
        for (JSATuple<String, String> parameter : parameters)
        {
            parametersArray.add(parameter.getA() + parameter.getB());
        }
        Collections.sort(parametersArray);
        return URLEncoder.encode(JSAArrayUtil.join(parametersArray, ""), "UTF-8");
    }

    /**
     * Joins a series of parameters into a string that can be used within the body of a POST/PUT
     *
     * @param parameters A list of parameters and their values
     * @return A string of encoded name=value pairs joined with '&' for use with a POST/PUT
     * @throws UnsupportedEncodingException Thrown if the system does not support UTF8 encoding
     */
    protected static String encodePairs(final List<NameValuePair> parameters) throws UnsupportedEncodingException
    {
        StringBuilder encodedFormData = new StringBuilder();

        for (int i = 0; i < parameters.size(); i++)
        {
            NameValuePair pair = parameters.get(i);
            String encodedName = URLEncoder.encode(pair.getName(), "UTF-8");
            String encodedValue = URLEncoder.encode(pair.getValue(), "UTF-8");
            encodedFormData.append(encodedName + "=" + encodedValue);

            if (i != parameters.size() - 1)
            {
                encodedFormData.append("&");
            }
        }

        return encodedFormData.toString();
    }

    /**
     * Adds parameters that are common to all API requests to a series of parameters
     *
     * @param urlParameters  A series of parameters to be used within a URL
     * @param signatureToken The signature to use for the request
     */
    protected static List<JSATuple<String, String>> appendApiUrlParameters(final List<JSATuple<String, String>> urlParameters,
                                                                           final String signatureToken)
    {
        List<JSATuple<String, String>> returnUrlParameters = null;

        if (urlParameters != null)
        {
            returnUrlParameters = new ArrayList<JSATuple<String, String>>(urlParameters);
        }
        else
        {
            returnUrlParameters = new ArrayList<JSATuple<String, String>>();
        }

        // Add the request signature and the API key
        returnUrlParameters.add(new JSATuple<String, String>("api_sig", signatureToken));
        returnUrlParameters.add(new JSATuple<String, String>("api_key", "YOUR_API_KEY"));

        return returnUrlParameters;
    }

    /**
     * Appends query parameters to the current URL
     *
     * @param baseUrl    The base URL
     * @param parameters A series of parameters to be encoded within the request
     */
    protected static String appendUrlParameters(final String baseUrl,
                                                final List<JSATuple<String, String>> parameters)
            throws Exception
    {
        String returnUrl = baseUrl;
        if (parameters != null)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(returnUrl);
            stringBuilder.append("?");
            for (int i = 0; i < parameters.size(); i++)
            {
                String encodedName = URLEncoder.encode(parameters.get(i).getA(), "UTF-8");
                String encodedValue = URLEncoder.encode(parameters.get(i).getB(), "UTF-8");
                stringBuilder.append(encodedName + "=" + encodedValue);
                if (i != parameters.size() - 1)
                {
                    stringBuilder.append("&");
                }
            }
            returnUrl = stringBuilder.toString();
        }
        return returnUrl;
    }


    /**
     * Executes a GET request
     *
     * @param url The URL end-point to query
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse get(final String url) throws ClientProtocolException, IOException
    {
        return get(url, false);
    }

    /**
     * Executes a GET request
     *
     * @param url        The URL end-point to query
     * @param acceptGZIP Accept a GZIP response if the request allows it
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse get(final String url, final boolean acceptGZIP) throws ClientProtocolException, IOException
    {
        return get(url, acceptGZIP, (List<Header>)null);
    }

    /**
     * Executes a GET request
     *
     * @param url     The URL end-point to query
     * @param headers An array of headers
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse get(final String url, final Header... headers) throws ClientProtocolException, IOException
    {
        return get(url, false, headers);
    }

    /**
     * Executes a GET request
     *
     * @param url        The URL end-point to query
     * @param acceptGZIP Accept a GZIP response if the request allows it
     * @param headers    An array of headers
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse get(final String url, final boolean acceptGZIP, final Header... headers) throws ClientProtocolException, IOException
    {

        return get(url, acceptGZIP, headers != null ? JSAArrayUtil.toArrayList(headers) : null);
    }

    /**
     * Executes a GET request
     *
     * @param url     The URL end-point to query
     * @param headers A list of headers
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse get(final String url, final List<? extends Header> headers) throws ClientProtocolException, IOException
    {
        return get(url, false, headers);
    }

    /**
     * Executes a GET request
     *
     * @param url        The URL end-point to query
     * @param acceptGZIP Accept a GZIP response if the request allows it
     * @param headers    A list of headers
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse get(final String url, final boolean acceptGZIP, final List<? extends Header> headers) throws ClientProtocolException, IOException
    {
        // Execute the HTTP GET
        HttpClient httpclient = constructClient();
        HttpGet httpGet = new HttpGet(url);

        // If we want a GZIP response, add the correct header
        if (acceptGZIP)
        {
            httpGet.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
        }

        // Add headers
        if (headers != null)
        {
            for (Header header : headers)
            {
                httpGet.addHeader(header);
            }
        }

        // Execute the GET
        HttpResponse response = httpclient.execute(httpGet);
        return response;
    }

    /**
     * Executes a GET request with authentication
     *
     * @param url The URL end-point to query
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse getAuthenticated(final String url) throws ClientProtocolException, IOException
    {
        return getAuthenticated(url, false);
    }

    /**
     * Executes a GET request with authentication
     *
     * @param url        The URL end-point to query
     * @param acceptGZIP Accept a GZIP response if the request allows it
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse getAuthenticated(final String url, final boolean acceptGZIP) throws ClientProtocolException, IOException
    {
        return getAuthenticated(url, acceptGZIP, null);
    }

    /**
     * Executes a GET request with authentication
     *
     * @param url        The URL end-point to query
     * @param acceptGZIP Accept a GZIP response if the request allows it
     * @param headers    A list of headers
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse getAuthenticated(final String url, final boolean acceptGZIP, final List<? extends Header> headers) throws ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader());
        return get(url, acceptGZIP, newHeaders);
    }

    /**
     * Executes a GET request with authentication
     *
     * @param url        The URL end-point to query
     * @param acceptGZIP Accept a GZIP response if the request allows it
     * @param headers    A list of headers
     * @return The HTTP request result
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse getAuthenticated(final String url, final boolean acceptGZIP,
                                            final List<? extends Header> headers,
                                            final String username, final String password)throws ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader(username, password));
        return get(url, acceptGZIP, newHeaders);
    }

    /**
     * Executes a POST request, encoding the request
     *
     * @param url    An optional end-point URL
     * @param values An optional list of values to be attached to the end-point URL
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postUrlEncoded(final String url,
                                          final List<NameValuePair> values) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postUrlEncoded(url, values, null);
    }

    /**
     * Executes a POST request, encoding the request
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postUrlEncoded(final String url,
                                          final List<NameValuePair> values,
                                          final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        String encodedPairs = encodePairs(values);
        return postStringEncoded(url, encodedPairs, headers);
    }


    /**
     * Executes a POST request, encoding the request
     *
     * @param url   An optional end-point URL
     * @param value An optional JSON object
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postJsonEncoded(final String url,
                                           final Object value) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postJsonEncoded(url, value, null);
    }

    /**
     * Executes a POST request, encoding the request
     *
     * @param url     An optional end-point URL
     * @param value   An optional JSON object
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postJsonEncoded(final String url,
                                           final Object value,
                                           final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        String encodedString = null;
        if (value != null)
        {
            ObjectMapper mapper = RESApplicationBase.getObjectMapper();
            encodedString = mapper.writeValueAsString(value);
        }
        return postStringEncoded(url, encodedString, headers);
    }

    /**
     * Executes a POST request, encoding the request
     *
     * @param url    An optional end-point URL
     * @param values A string representing values to be included in the POST request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postStringEncoded(final String url,
                                             final String values) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postStringEncoded(url, values, null);
    }

    /**
     * Executes a POST request, encoding the request
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postStringEncoded(final String url,
                                             final String values,
                                             final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        // Execute the HTTP POST
        HttpClient httpclient = constructClient();
        HttpPost httpPost = new HttpPost(url);

        // Add headers
        httpPost.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        if (headers != null)
        {
            for (Header header : headers)
            {
                httpPost.addHeader(header);
            }
        }

        // Attach encoded data to the POST body
        if (values != null)
        {
            httpPost.setEntity(new StringEntity(values, "UTF-8"));
        }

        // Execute the POST
        HttpResponse response = httpclient.execute(httpPost);
        return response;
    }


    /**
     * Executes a POST request, encoding the request, with authentication
     *
     * @param url   An optional end-point URL
     * @param value An optional JSON object
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postJsonEncodedAuthenticated(final String url,
                                                        final Object value) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postJsonEncodedAuthenticated(url, value, null);
    }

    /**
     * Executes a POST request, encoding the request, with authentication
     *
     * @param url     An optional end-point URL
     * @param value   An optional JSON object
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postJsonEncodedAuthenticated(final String url,
                                                        final Object value,
                                                        final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader());
        return postJsonEncoded(url, value, newHeaders);
    }

    /**
     * Executes a POST request, encoding the request, with authentication
     *
     * @param url    An optional end-point URL
     * @param values A string representing values to be included in the POST request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postStringEncodedAuthenticated(final String url,
                                                          final String values) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return postStringEncodedAuthenticated(url, values, null);
    }

    /**
     * Executes a POST request, encoding the request, with authentication
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postStringEncodedAuthenticated(final String url,
                                                          final String values,
                                                          final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader());
        return postStringEncoded(url, values, newHeaders);
    }

    /**
     * Executes a POST request, encoding the request, with authentication
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse postStringEncodedAuthenticated(final String url,
                                                          final String values,
                                                          final List<? extends Header> headers,
                                                          final String username, final String password) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader(username, password));
        return postStringEncoded(url, values, newHeaders);
    }

    /**
     * Executes a PUT request, encoding the request
     *
     * @param url   An optional end-point URL
     * @param value An optional JSON object
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putJsonEncoded(final String url,
                                          final Object value) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return putJsonEncoded(url, value, null);
    }

    /**
     * Executes a PUT request, encoding the request
     *
     * @param url     An optional end-point URL
     * @param value   An optional JSON object
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putJsonEncoded(final String url,
                                          final Object value,
                                          final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        String encodedString = null;
        if (value != null)
        {
            ObjectMapper mapper = RESApplicationBase.getObjectMapper();
            encodedString = mapper.writeValueAsString(value);
        }
        return putStringEncoded(url, encodedString, headers);
    }

    /**
     * Executes a PUT request, encoding the request
     *
     * @param url    An optional end-point URL
     * @param values A string representing values to be included in the PUT request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putStringEncoded(final String url,
                                            final String values) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return putStringEncoded(url, values, null);
    }

    /**
     * Executes a PUT request, encoding the request
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putStringEncoded(final String url,
                                            final String values,
                                            final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        // Execute the HTTP PUT
        HttpClient httpclient = constructClient();
        HttpPut httpPut = new HttpPut(url);

        // Add headers
        httpPut.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        if (headers != null)
        {
            for (Header header : headers)
            {
                httpPut.addHeader(header);
            }
        }

        // Attach encoded data to the PUT body
        if (values != null)
        {
            httpPut.setEntity(new StringEntity(values, "UTF-8"));
        }

        // Execute the PUT
        HttpResponse response = httpclient.execute(httpPut);
        return response;
    }

    /**
     * Executes a PUT request, encoding the request, with authentication
     *
     * @param url   An optional end-point URL
     * @param value An optional JSON object
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putJsonEncodedAuthenticated(final String url,
                                                       final Object value) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return putJsonEncodedAuthenticated(url, value, null);
    }

    /**
     * Executes a PUT request, encoding the request, with authentication
     *
     * @param url     An optional end-point URL
     * @param value   An optional JSON object
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putJsonEncodedAuthenticated(final String url,
                                                       final Object value,
                                                       final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader());
        return putJsonEncoded(url, value, newHeaders);
    }

    /**
     * Executes a PUT request, encoding the request, with authentication
     *
     * @param url    An optional end-point URL
     * @param values A string representing values to be included in the PUT request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putStringEncodedAuthenticated(final String url,
                                                         final String values) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return putStringEncodedAuthenticated(url, values, null);
    }

    /**
     * Executes a PUT request, encoding the request, with authentication
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putStringEncodedAuthenticated(final String url,
                                                         final String values,
                                                         final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader());
        return putStringEncoded(url, values, newHeaders);
    }

    /**
     * Executes a PUT request, encoding the request, with authentication
     *
     * @param url     An optional end-point URL
     * @param values  An optional list of values to be attached to the end-point URL
     * @param headers An optional list of headers
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse putStringEncodedAuthenticated(final String url,
                                                         final String values,
                                                         final List<? extends Header> headers,
                                                          final String username, final String password) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader(username, password));
        return putStringEncoded(url, values, newHeaders);
    }

    /**
     * Executes a DELETE request
     *
     * @param url The end-point to delete
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse delete(final String url) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return delete(url, null);
    }

    /**
     * Executes a DELETE request
     *
     * @param url     The end-point to delete
     * @param headers An optional list of headers to attach to the request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse delete(final String url, final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        // Execute the HTTP DELETE
        HttpClient httpclient = constructClient();
        HttpDelete httpDelete = new HttpDelete(url);

        // Add headers
        if (headers != null)
        {
            for (Header header : headers)
            {
                httpDelete.addHeader(header);
            }
        }

        HttpResponse response = httpclient.execute(httpDelete);
        return response;
    }

    /**
     * Executes a DELETE request with authentication
     *
     * @param url The end-point to delete
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse deleteAuthenticated(final String url) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        return deleteAuthenticated(url, null);
    }

    /**
     * Executes a DELETE request with authentication
     *
     * @param url     The end-point to delete
     * @param headers An optional list of headers to attach to the request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse deleteAuthenticated(final String url, final List<? extends Header> headers) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader());
        return delete(url, newHeaders);
    }

    /**
     * Executes a DELETE request with authentication
     *
     * @param url     The end-point to delete
     * @param headers An optional list of headers to attach to the request
     * @return The HTTP request result
     * @throws UnsupportedEncodingException
     * @throws ClientProtocolException
     * @throws IOException
     */
    protected HttpResponse deleteAuthenticated(final String url, final List<? extends Header> headers,
                                               final String username, final String password) throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        List<Header> newHeaders = headers != null ? new ArrayList<Header>(headers) : new ArrayList<Header>();
        newHeaders.add(getAuthorisationHeader(username, password));
        return delete(url, newHeaders);
    }

    /**
     * Returns the authorisation header for a logged-in user
     *
     * @return The HTTP header
     */
    protected Header getAuthorisationHeader()
    {
        JSATuple<String, String> userCredentials = RESApplicationBase.getApplicationModelBase().getLoggedInUser();
        if (userCredentials != null)
        {
            return getAuthorisationHeader(userCredentials.getA(), userCredentials.getB());
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the authorisation header using the given credentials
     *
     * @return The HTTP header
     */
    protected Header getAuthorisationHeader(final String username, final String password)
    {
        String auth = username + ":" + password;
        String encodedAuth = new String(Base64.encodeBase64(auth.getBytes()));
        return new BasicHeader("Authorization", "Basic " + encodedAuth);
    }

    /**
     * Returns a string representing a HTTP response
     *
     * @param response The response
     * @return A unicode string representing the result of the given HTTP response
     * @throws Exception
     */
    protected String getResponseString(final HttpResponse response) throws Exception
    {
        HttpEntity entity = response.getEntity();
        return EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * Returns an unzipped string representing the result of the given HTTP response
     *
     * @param response The response
     * @return A unicode string representing the result of the given HTTP response
     * @throws Exception
     */
    protected String unzip(final HttpResponse response) throws Exception
    {
        Header[] contentEncodingHeaders = response.getHeaders("Content-Encoding");
        if (contentEncodingHeaders.length != 0 && contentEncodingHeaders[0].getValue().equalsIgnoreCase("gzip"))
        {
            GZIPInputStream gzipInputStream = new GZIPInputStream(response.getEntity().getContent());
            StringBuffer decompressedString;
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
            decompressedString = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null)
            {
                decompressedString.append(line);
            }
            return decompressedString.toString();
        }
        else
        {
            HttpEntity httpEntity = response.getEntity();
            return EntityUtils.toString(httpEntity, "UTF-8");
        }
    }

    /**
     * Maps the given response within the given type
     *
     * @param typeReference The type reference for mapping
     * @param responseString   The response to map
     * @param <T>           The generic type
     * @return A list of instances of the given type
     * @throws Exception
     */
    public static <T> List<T> mapListResult(TypeReference<List<T>> typeReference, String responseString) throws Exception
    {
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(responseString, typeReference);
    }

    /**
     * Maps the given response within the given type
     *
     * @param type            The type to map to
     * @param responseString The response to map
     * @param <T>             The generic type
     * @return The mapped result
     * @throws Exception
     */
    public static <T> T mapResult(Class<T> type, String responseString) throws Exception
    {
        ObjectMapper mapper = RESApplicationBase.getObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(responseString, type);
    }

    /**
     * Formats a series of parameters into a list of tuples
     *
     * @param values A collection of values
     * @return A list of parameter tuples
     */
    protected static List<JSATuple<String, String>> formatParameters(final Map<String, String> values)
    {
        List<JSATuple<String, String>> formattedParameters;
        if (values == null)
        {
            formattedParameters = new ArrayList<JSATuple<String, String>>();

        }
        else
        {
            formattedParameters = new ArrayList<JSATuple<String, String>>();
            for (String key : values.keySet())
            {
                formattedParameters.add(new JSATuple<String, String>(key, values.get(key)));
            }
        }
        return formattedParameters;
    }

    /**
     * Returns a new HTTP client
     *
     * @return A HTTP client
     */
    protected HttpClient constructClient()
    {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        return client;
    }

}
