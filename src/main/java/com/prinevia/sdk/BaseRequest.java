/*
 * Common base of the SDK's HTTP requests. The server address lives in two static fields shared by
 * all subclasses, set when the class loads and again by init(). Subclasses read host when
 * getBaseUrl runs inside toUrl, so an environment change affects every URL built after init().
 */
package com.prinevia.sdk;

import android.net.Uri;

import com.prinevia.paysdk.PrineVia;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Base of every request: its subclasses give the URL and the parameters, toUrl() joins them.
 */
public abstract class BaseRequest implements Serializable {

    /**
     * When set, this system property replaces the environment's address (tests and the example
     * point the SDK at a server on this machine).
     */
    public static final String SERVER_PROPERTY = "prinevia.server";

    /**
     * The server's address, under the two names the requests use. Set before init() too, so
     * that tasks started before it have an address.
     */
    protected static String host = serverAddress(PrineVia.getInstance().getEnvironment().getServerUrl());
    /**
     * Loading this class already calls PrineVia.getInstance().getEnvironment(), so that call must
     * succeed before any request class is first used.
     */
    protected static String serverUrl = host;

    public static void init() {
        host = serverAddress(PrineVia.getInstance().getEnvironment().getServerUrl());
        serverUrl = host;
    }

    private static String serverAddress(String environmentUrl) {
        // System.getProperty returns the environment URL only when the property is unset, so a set
        // property always wins.
        return System.getProperty(SERVER_PROPERTY, environmentUrl);
    }

    public abstract String getBaseUrl();

    public abstract List<NameValuePair> getHttpParams();

    /**
     * The base URL with every parameter appended, URL-encoded, in list order.
     */
    public String toUrl() {
        // Example: an AgreementRequest with language "en" yields its base URL followed by
        // "?language=en".
        Uri.Builder builder = new Uri.Builder().encodedPath(getBaseUrl());
        for (NameValuePair pair : getHttpParams()) {
            builder.appendQueryParameter(pair.getName(), pair.getValue());
        }
        return builder.toString();
    }
}
