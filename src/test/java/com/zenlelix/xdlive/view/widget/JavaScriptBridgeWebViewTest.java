/*
 * Checks the bridge in both directions under Robolectric. A page message reaches a registered Java
 * handler, whose reply returns under the page's callbackId. An app call reaches the page as a
 * WebViewJavascriptBridge.receive script, and replies to it are routed by callbackId. Messages
 * sent from background threads must take effect only once the main looper is idled, while calls
 * made on the test thread take effect at once.
 */
package com.zenlelix.xdlive.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;

import com.zenlelix.xdlive.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeWebViewTest {

    /**
     * Handlers and callbacks add to this list, and both tests assert on its order and size.
     */
    private final List<Object> got = new ArrayList<>();
    private JavaScriptBridgeWebView webView;
    private Page page;

    @Before
    public void setUp() {
        // A set-up activity supplies the Context and main looper; Page gets the same view so the
        // test can act as the script side.
        webView = new JavaScriptBridgeWebView(Robolectric.buildActivity(Activity.class).setup().get());
        page = new Page(webView);
    }

    @Test
    public void pageCallsRunTheirHandlerOnTheMainThreadAndGetItsReply() throws Exception {
        webView.registerHandler("text", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                // Records whether the handler ran on the main thread even though the message was
                // sent from another thread.
                got.add(Looper.myLooper() == Looper.getMainLooper());
                got.add(data);
                callback.onResult("{\"a\":1}");
            }
        });
        webView.registerHandler("object", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                callback.onResult(data);
            }
        });

        Thread javaBridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    page.send("{\"handlerName\":\"text\",\"data\":{\"x\":2},\"callbackId\":\"cb_9\"}");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        javaBridge.start();
        javaBridge.join();
        // After the background send, the handler must not have run yet; it waits for the main
        // looper.
        assertEquals(0, got.size());
        Page.idle();
        assertEquals(true, got.get(0));
        assertEquals("{\"x\":2}", ((JSONObject) got.get(1)).toString());
        // The handler's reply string is embedded escaped as a JSON string, under the id the page
        // chose.
        assertEquals("{\"responseId\":\"cb_9\",\"responseData\":\"{\\\"a\\\":1}\"}", page.received().toString());

        // From the test thread the handler answers at once, and the JSONObject comes back
        // unchanged.
        assertEquals("{\"b\":[1]}", page.call("object", new JSONObject("{\"b\":[1]}")).toString());
        // Handler names are listed in registration order.
        assertEquals("[text, object]", webView.getRegisteredHandlerNameList().toString());
    }

    @Test
    public void appCallsReachThePageFromAnyThreadAndRouteItsReply() throws Exception {
        final JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback = new JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback() {
            @Override
            public void onResult(Object data) {
                got.add(data);
            }
        };
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                webView.callHandler("first", "one", callback);
            }
        });
        game.start();
        game.join();
        // A call from another thread must reach the page only after the main looper runs.
        assertNull(page.received());
        Page.idle();
        JSONObject first = page.received();
        assertEquals("first", first.getString("handlerName"));
        assertEquals("one", first.getString("data"));

        webView.callHandler("second", new JSONObject("{\"n\":2}"), callback);
        JSONObject second = page.received();
        assertEquals("{\"n\":2}", second.getJSONObject("data").toString());
        // The calls are answered out of order, the second one first and then the first by its
        // callbackId, so each callback result must follow the id rather than the arrival order.
        page.reply("for second");
        page.send(new JSONObject().put("responseId", first.getString("callbackId")).put("responseData", new JSONObject("{\"r\":1}")).toString());
        assertEquals("for second", got.get(0));
        assertEquals("{\"r\":1}", got.get(1).toString());

        // Without a callback the message carries no callbackId, and got stays at two entries.
        webView.callHandler("push", "status");
        assertEquals("WebViewJavascriptBridge.receive({\"handlerName\":\"push\",\"data\":\"status\"})", page.shadow().getLastEvaluatedJavascript());
        assertEquals(2, got.size());
    }
}
