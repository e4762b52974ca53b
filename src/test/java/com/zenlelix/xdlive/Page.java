/*
 * Drives a JavaScriptBridgeWebView from the page side under Robolectric. It invokes the WebView's
 * "XDLiveBridge" interface by reflection, as the page's script would. It recovers the app's last
 * message to the page by parsing the WebView shadow's last evaluated script. call and reply build
 * on send and received. They rely on the app answering a main-thread message before send returns,
 * so each result is read from the last script only.
 */
package com.zenlelix.xdlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the live page's part for the tests and the example: it sends bridge messages as the page's
 * script would, through the "XDLiveBridge" object, and reads what the app evaluates into the page.
 */
public class Page {

    /**
     * The prefix of every script dispatch evaluates. received strips it to recover the JSON
     * argument.
     */
    private static final String RECEIVE = "WebViewJavascriptBridge.receive(";

    public final JavaScriptBridgeWebView webView;

    /**
     * Numbers this page's calls "cb_1", "cb_2", and so on, so a reply can be matched to its call.
     */
    private int callbackId = 0;

    /** The page of the live dialog that is showing over the activity. */
    public Page(Activity activity) {
        // Expects the JavaScriptBridgeWebView to be the first child of the "home" fragment's root
        // view. Any other layout fails the casts.
        this((JavaScriptBridgeWebView) ((ViewGroup) showingFragmentView(activity)).getChildAt(0));
    }

    public Page(JavaScriptBridgeWebView webView) {
        this.webView = webView;
    }

    private static View showingFragmentView(Activity activity) {
        idle();
        // Idling first lets a pending fragment transaction commit. With no "home" fragment this
        // throws a NullPointerException.
        return activity.getFragmentManager().findFragmentByTag("home").getView();
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due now, such as posted bridge
        // messages and fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the live dialog, which XDLive keeps across tests, and signs the player out. */
    public static void closeAndSignOut() {
        idle();
        XDLive.closeXDLive();
        idle();
        System.clearProperty("xdsdk.token");
    }

    public ShadowWebView shadow() {
        return shadowOf(webView);
    }

    public String url() {
        return shadow().getLastLoadedUrl();
    }

    public void send(String message) throws Exception {
        Object bridge = shadow().getJavascriptInterface("XDLiveBridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        // The bridge object is an anonymous, non-public class, so reflective invocation needs
        // setAccessible.
        send.setAccessible(true);
        send.invoke(bridge, message);
        // the page's script runs on a thread of its own; the main looper is run only from the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            idle();
        }
    }

    /** The last message that the app passed to the page's WebViewJavascriptBridge.receive. */
    public JSONObject received() throws JSONException {
        String script = shadow().getLastEvaluatedJavascript();
        if (null == script || !script.startsWith(RECEIVE)) {
            return null;
        }
        // Drops the prefix and the closing parenthesis: "WebViewJavascriptBridge.receive({...})"
        // becomes "{...}".
        return new JSONObject(script.substring(RECEIVE.length(), script.length() - 1));
    }

    /** Calls the app's handler and returns the responseData of its reply, or null with no reply. */
    public Object call(String handlerName, Object data) throws Exception {
        String id = "cb_" + (++callbackId);
        send(new JSONObject().put("handlerName", handlerName).put("data", data).put("callbackId", id).toString());
        JSONObject reply = received();
        // Only a reply whose responseId matches this call counts. If the handler answered later,
        // or the app has evaluated something else since, the result is null.
        return null != reply && id.equals(reply.optString("responseId")) ? reply.get("responseData") : null;
    }

    /** Answers the app's last call with the given data. */
    public void reply(Object data) throws Exception {
        // Uses the callbackId of the app's last message, so that message must have asked for a
        // reply, or getString throws.
        send(new JSONObject().put("responseId", received().getString("callbackId")).put("responseData", data).toString());
    }
}
