/*
 * Stands in for the web page: it launches the host activity under Robolectric and calls plugin
 * actions through the Cordova plugin manager of the navigation plugin's web view, giving each call
 * a unique callback id. The answers plugins send back to the page are queued by the web view as
 * JavaScript callback lines; collect parses those lines and appends each result to the Call
 * registered under its id. idle runs pending main-thread work and then collects, so results sent
 * from posted tasks are seen; await repeats idle until a condition holds or ten seconds pass. Call
 * state is static and shared by every test in the process.
 */
package com.melterel.testing;

import android.content.Intent;
import android.os.Looper;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.plugins.NavigationCordova;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web app's part: launches the host activity and calls the plugins as cordova.exec
 * does, reading their answers from the queue of callback calls meant for the page.
 */
public final class Host {
    /**
     * Incremented before use, so ids start at 1 and never repeat within the process.
     */
    private static int sNextCallbackId = 0;
    /**
     * Maps each callback id to its Call; entries are never removed, so late callbacks for earlier
     * calls are still routed.
     */
    private static final Map<String, Call> sCalls = new HashMap<>();

    public static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static MainActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume before the main looper is
        // idled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static Call exec(String service, String action, Object... args) {
        // Sends on the calling thread, then idles so results posted to the main thread are already
        // collected.
        Call call = send(service, action, args);
        idle();
        return call;
    }

    /** As a device's web view calls exec: from its bridge thread, not the main one. */
    public static Call execFromBridgeThread(String service, String action, Object... args) throws InterruptedException {
        Call[] call = new Call[1];
        // The one-element array lets the lambda hand the Call back; join guarantees it is set
        // before it is read.
        Thread bridge = new Thread(() -> call[0] = send(service, action, args));
        bridge.start();
        bridge.join();
        idle();
        return call[0];
    }

    private static Call send(String service, String action, Object... args) {
        JSONArray jsonArgs = new JSONArray();
        for (Object arg : args) {
            // Each argument becomes one element of the JSON array the plugin receives, so a
            // JSONObject stays an object and a boolean stays a boolean.
            jsonArgs.put(arg);
        }
        Call call = new Call();
        // The service name plus the counter, for example Navigation3, is the id the plugin echoes
        // back in its callback line.
        String callbackId = service + (++sNextCallbackId);
        sCalls.put(callbackId, call);
        // Every service goes through the navigation plugin's web view, so that web view must
        // exist, that is, the activity must be launched first.
        NavigationCordova.getWebView().getPluginManager().exec(service, action, callbackId, jsonArgs.toString());
        return call;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        collect();
    }

    /**
     * Polls every 10 ms, idling each round, since sign-in and network work finish on other
     * threads; fails after 10 000 ms.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Condition not met within 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Parses the page's callback calls: cordova.callbackFromNative('id',success,status,[message],keep);
     */
    private static void collect() {
        // Each queued callback is one line in the form shown above; lines for ids this class did
        // not send are skipped.
        String messages = ((CordovaWebViewImpl) NavigationCordova.getWebView()).retrieveJsMessages();
        for (String line : messages.split("\n")) {
            if (line.isEmpty()) continue;
            // For the line cordova.callbackFromNative('Navigation3',true,1,[{...}],true); the id
            // is the text between the first quote and the quote-comma, Navigation3.
            int idEnd = line.indexOf("',");
            Call call = sCalls.get(line.substring(line.indexOf('\'') + 1, idEnd));
            if (call == null) continue;
            // The text between the id and ",[" splits into success and status, so head[1] is the
            // status, here 1.
            String[] head = line.substring(idEnd + 2, line.indexOf(",[")).split(",");
            // The slice keeps the brackets, [{...}], so it parses as a one-element JSON array
            // whose first element is the message.
            String message = line.substring(line.indexOf(",[") + 1, line.lastIndexOf("],") + 1);
            try {
                call.results.add(new Result(Integer.parseInt(head[1]), new JSONArray(message).get(0),
                        line.endsWith("true);")));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static final class Result {
        public final int status;
        public final Object message;
        public final boolean keep;

        Result(int status, Object message, boolean keep) {
            this.status = status;
            this.message = message;
            this.keep = keep;
        }
    }

    /**
     * Every answer sent to one exec call's callback.
     */
    public static final class Call {
        public final List<Result> results = new ArrayList<>();

        /**
         * Collects first, so results queued since the last idle are counted; every accessor reads
         * the newest result.
         */
        private Result last() {
            collect();
            if (results.isEmpty()) throw new AssertionError("No callback result");
            return results.get(results.size() - 1);
        }

        public int count() {
            collect();
            return results.size();
        }

        public boolean ok() {
            // Compares the numeric status sent to the page with the ordinal of
            // PluginResult.Status.OK.
            return last().status == PluginResult.Status.OK.ordinal();
        }

        public String text() {
            return String.valueOf(last().message);
        }

        public JSONObject json() {
            // Throws ClassCastException when the newest message is not a JSON object, such as a
            // plain error string.
            return (JSONObject) last().message;
        }

        public boolean keep() {
            return last().keep;
        }
    }
}
