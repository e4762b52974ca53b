/*
 * A WebView that runs a JSON message bridge between its page and Java code. The page's
 * send(message) arrives on a WebView thread and is moved to the main thread. receive then either
 * completes a pending reply callback or runs a registered handler. callHandler goes the other way:
 * it records a callback under a fresh id and evaluates the message into the page through dispatch.
 * All bridge state, meaning the handlers, the pending callbacks and the id counter, is read and
 * written only on the main thread, so it needs no locks.
 */
package com.zenlelix.xdlive.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView with a message bridge between the page and the app. The page sends JSON messages through
 * the "XDLiveBridge" object's send(message); the app delivers its messages to the page's
 * WebViewJavascriptBridge.receive(message).
 * A call is {"handlerName":…,"data":…,"callbackId":…}, with callbackId only when a reply is wanted,
 * and a reply is {"responseId":<the call's callbackId>,"responseData":…}.
 * Handlers and callbacks run on the main thread, and messages to the page are evaluated there.
 */
public class JavaScriptBridgeWebView extends WebView {

    private static final String TAG = JavaScriptBridgeWebView.class.getSimpleName();

    /**
     * Used to post work from other threads onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Insertion order is kept, so getRegisteredHandlerNameList returns names in the order they
     * were first registered. Registering an existing name again replaces its handler but keeps its
     * position.
     */
    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();

    /**
     * Entries are removed when their reply arrives, so each callback fires at most once. A call
     * that is never answered stays here.
     */
    private final Map<String, WebViewJavascriptBridgeResponseCallback> responseCallbacks = new HashMap<>();

    /**
     * Only incremented inside runnables on the main thread, so ids are unique without locking. The
     * first id is "java_cb_1".
     */
    private long uniqueId = 0;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public JavaScriptBridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // JavascriptInterface methods are invoked on a WebView background thread, so each message
        // is handed to the main thread before receive touches the maps.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(final String message) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        receive(message);
                    }
                });
            }
        }, "XDLiveBridge");
    }

    public void registerHandler(String handlerName, WebViewJavascriptBridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public List<String> getRegisteredHandlerNameList() {
        return new ArrayList<>(handlers.keySet());
    }

    public void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /**
     * Calls a handler of the page. It may be called from any thread; the message reaches the page
     * on the main thread, and the page's reply goes to the callback.
     */
    public void callHandler(final String handlerName, final Object data, final WebViewJavascriptBridgeResponseCallback callback) {
        // Building the message on the main thread keeps uniqueId and responseCallbacks confined to
        // that thread. When already on the main thread, the page is messaged before callHandler
        // returns.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject message = new JSONObject();
                    message.put("handlerName", handlerName);
                    // org.json's put with a null value removes the name, so a null data leaves the
                    // "data" key out.
                    message.put("data", data);
                    if (null != callback) {
                        // Pre-increment, so the first call with a callback gets "java_cb_1", the
                        // next "java_cb_2".
                        String callbackId = "java_cb_" + (++uniqueId);
                        responseCallbacks.put(callbackId, callback);
                        message.put("callbackId", callbackId);
                    }
                    dispatch(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void receive(String messageText) {
        try {
            JSONObject message = new JSONObject(messageText);
            // A message carrying responseId is taken as a reply, even if it also names a handler.
            // A reply with an unknown or already used id is dropped silently.
            if (message.has("responseId")) {
                WebViewJavascriptBridgeResponseCallback callback = responseCallbacks.remove(message.getString("responseId"));
                if (null != callback) {
                    // A JSON null or a missing responseData both reach the callback as Java null.
                    callback.onResult(message.isNull("responseData") ? null : message.opt("responseData"));
                }
                return;
            }
            // optString yields "" when handlerName is absent, so such a message is logged as
            // having no handler.
            String handlerName = message.optString("handlerName");
            WebViewJavascriptBridgeHandler handler = handlers.get(handlerName);
            if (null == handler) {
                Log.e(TAG, "no handler for " + handlerName);
                return;
            }
            // Without a callbackId the page wants no reply, and whatever the handler passes to its
            // callback is discarded.
            final String callbackId = message.isNull("callbackId") ? null : message.getString("callbackId");
            // The handler may answer now, later or never. Each onResult call dispatches one reply,
            // so answering twice sends two replies.
            handler.handler(message.isNull("data") ? null : message.opt("data"), new WebViewJavascriptBridgeResponseCallback() {
                @Override
                public void onResult(Object data) {
                    if (null == callbackId) {
                        return;
                    }
                    try {
                        JSONObject response = new JSONObject();
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                        dispatch(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            // Malformed JSON is logged together with the raw text and otherwise ignored.
            Log.e(TAG, "illegal message " + messageText, e);
        }
    }

    private void dispatch(JSONObject message) {
        // A JSONObject's text is also a valid JavaScript object literal, giving for example
        // WebViewJavascriptBridge.receive({"responseId":"cb_1","responseData":0}). The evaluation
        // result is not needed, hence the null callback.
        evaluateJavascript("WebViewJavascriptBridge.receive(" + message + ")", null);
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread, so its effects are visible as soon as the caller
        // returns. Other threads post and must wait for the looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Receives the call's data (null if absent or JSON null) and a callback that replies to the
     * page only when the call carried a callbackId.
     */
    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback callback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }
}
