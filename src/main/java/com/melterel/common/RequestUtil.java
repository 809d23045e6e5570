/*
 * Sends HTTP requests to the backend through one shared asynchronous client, building full URLs
 * from the backend server URL held in AtlasCordova.authDetailsMap. post and postJson also attach
 * identity and API-version headers read from the "AdminMemberAddFields" shared preferences, while
 * get sends only its params. postJson first serializes the JSON object into a UTF-8 string entity,
 * and the client is given that entity's content type.
 */
package com.melterel.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.melterel.plugins.AtlasCordova;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.json.JSONObject;

public class RequestUtil {

    /**
     * One client is shared by every call, and getClient reapplies its settings each time it is
     * fetched.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    private static AsyncHttpClient getClient() {
        // Passes 3 retries with a 100 * 1000 = 100000 ms value, then sets a 100-second overall
        // timeout.
        client.setMaxRetriesAndTimeout(3, 100 * 1000);
        client.setTimeout(100 * 1000);
        return client;
    }

    public static void get(Context cx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(Context cx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // No extra headers are passed, so only the five default headers go out with the params.
        getClient().post(cx, getAbsoluteUrl(url), addDefaultHeaders(cx, null), params, null, responseHandler);
    }

    public static void postJson(Context cx, String url, JSONObject json, AsyncHttpResponseHandler responseHandler) {
        StringEntity se = getStringEntityFromJsonObject(json);
        // Unlike post, this passes a null context and takes the content type from the entity built
        // above.
        getClient().post(null, getAbsoluteUrl(url), addDefaultHeaders(cx, null), se, se.getContentType().getValue(), responseHandler);
    }

    private static StringEntity getStringEntityFromJsonObject(JSONObject json) {
        StringEntity se;
        try {
            se = new StringEntity(json.toString(), "UTF-8");
            se.setContentType("application/json;charset=UTF-8");
            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedCharsetException e) {
            se = null;
            e.printStackTrace();
        }
        return se;
    }

    /**
     * Builds five fixed headers and then appends any given extras after them; a preference missing
     * from storage yields an empty header value.
     */
    private static Header[] addDefaultHeaders(Context cx, Header[] headers) {
        SharedPreferences prefs = cx.getSharedPreferences("AdminMemberAddFields", Context.MODE_PRIVATE);
        ArrayList<Header> headersArray = new ArrayList<>();
        // For example, a stored "backendApiVersion" of 3 gives "vnd.melterel.app+json; version=3".
        headersArray.add(new BasicHeader("Accept", "vnd.melterel.app+json; version="+prefs.getString("backendApiVersion", "")));
        headersArray.add(new BasicHeader("groupkey", prefs.getString("groupkey", "")));
        headersArray.add(new BasicHeader("apikey", prefs.getString("apikey", "")));
        headersArray.add(new BasicHeader("userid", prefs.getString("userid", "")));
        headersArray.add(new BasicHeader("userauthtoken", prefs.getString("userauthtoken", "")));
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                headersArray.add(headers[i]);
            }
        }
        return headersArray.toArray(new Header[headersArray.size()]);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String backendServer = AtlasCordova.authDetailsMap.get("backendServerUrl");
        // For example, a base of B and a path of "users" give "B/users"; a path that already
        // begins with a slash ends up with two.
        return backendServer + "/" + relativeUrl;
    }
}
