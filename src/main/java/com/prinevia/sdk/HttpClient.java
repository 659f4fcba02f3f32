/*
 * All SDK requests go through one shared instance, made on first use. get and fetch issue a GET,
 * post sends a plain-text body, and request sends a URL-encoded form. Each goes through send,
 * which sets both time-outs, writes any body, checks the status and reads the whole reply. Only
 * post and request check the network first.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The SDK's HTTP helper: GET, form POST and body POST over HttpURLConnection. Failures reach the
 * tasks as PayException: NO_NET without a network, CONNECT_TIME_OUT on a time-out, SERVER_ERROR
 * on an HTTP error status.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getName();
    /**
     * 30 000 ms, used for both the connect and the read time-out.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final String UTF_8 = "UTF-8";

    private static HttpClient instance;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public String get(String url) throws IOException, PayException {
        return send(url, null, null);
    }

    public String fetch(String url) throws IOException, PayException {
        return get(url);
    }

    public String post(Context context, String url, String body) throws IOException, PayException {
        checkNetwork(context);
        return send(url, "text/plain; charset=UTF-8", body);
    }

    public String request(Context context, String url, List<NameValuePair> params) throws IOException, PayException {
        checkNetwork(context);
        // An empty string is still not null, so an empty parameter list still yields a POST, with
        // a zero-length body.
        return send(url, "application/x-www-form-urlencoded; charset=UTF-8", URLEncodedUtils.format(params, UTF_8));
    }

    private void checkNetwork(Context context) throws PayException {
        if (!NetworkFileUtils.isNetworkConnected(context)) {
            throw new PayException(PayException.ErrorType.NO_NET);
        }
    }

    private String send(String url, String contentType, String body) throws IOException, PayException {
        DebugUtils.log(TAG, (body == null ? "GET " : "POST ") + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A null body is the only sign of a GET. HttpURLConnection uses GET by default, so no
            // method is set on that path.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status from 400 up, e.g. 404 or 500, becomes SERVER_ERROR without the error body
            // being read. Lower statuses go on to read the reply.
            if (status >= 400) {
                throw new PayException("HTTP " + status, PayException.ErrorType.SERVER_ERROR);
            }
            return read(connection.getInputStream());
        } catch (SocketTimeoutException e) {
            throw new PayException(e.getMessage(), PayException.ErrorType.CONNECT_TIME_OUT);
        } finally {
            // Runs on every path, including those that throw.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Bytes are decoded only after all of them have been read, so a multi-byte character split
        // across two 4096-byte reads still decodes correctly. An empty body gives "".
        return bytes.toString(UTF_8);
    }
}
