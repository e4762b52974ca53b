/*
 * Tests each bridge handler that HomeFragment registers, together with the WebView's client and
 * chrome client callbacks, for a live page opened as app 42 with a signed-in token. The page's
 * side is played through Page, and results are read from replies, evaluated pushes, view
 * visibility and the activity shadow. The views are reached by their child positions in the
 * WebView's parent. Every test closes the page and signs out afterwards.
 */
package com.zenlelix.xdlive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.Page;
import com.zenlelix.xdlive.XDLive;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The live page's calls into HomeFragment and the WebView's callbacks, with the page played
 * through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private Activity activity;
    private Page page;
    private ViewGroup content;

    @Before
    public void setUp() {
        System.setProperty("xdsdk.token", "tok-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDLive.openXDLive(activity, "42");
        page = new Page(activity);
        // The WebView's parent holds the page's overlay views, which the helpers below reach by
        // index: 1 is the video container, 2 the spinner, 3 the error box and 4 the close button.
        content = (ViewGroup) page.webView.getParent();
    }

    @After
    public void tearDown() {
        Page.closeAndSignOut();
    }

    private View loading() {
        return content.getChildAt(2);
    }

    private View error() {
        return content.getChildAt(3);
    }

    private View close() {
        return content.getChildAt(4);
    }

    private WebChromeClient chrome() {
        return page.shadow().getWebChromeClient();
    }

    @Test
    public void tokenGoesOnlyToThePortalsOrigin() throws Exception {
        // While the portal's own address is loaded, getOauthInfoSilent replies with the token as a
        // JSON string.
        assertEquals("{\"token\":\"tok-1\"}", page.call("getOauthInfoSilent", null));

        page.webView.loadUrl("https://other.example/42");
        // Once another origin is loaded, the same call gets an error instead of the token.
        assertEquals("{\"err\":\"no access token\"}", page.call("getOauthInfoSilent", null));
    }

    @Test
    public void pageDrivesSpinnerAndCloseButton() throws Exception {
        // The spinner shows from opening until the page sends loadComplete. showLoading and
        // hideLoading then toggle it directly.
        assertEquals(View.VISIBLE, loading().getVisibility());
        page.send("{\"handlerName\":\"loadComplete\"}");
        assertEquals(View.INVISIBLE, loading().getVisibility());
        page.send("{\"handlerName\":\"showLoading\"}");
        assertEquals(View.VISIBLE, loading().getVisibility());
        page.send("{\"handlerName\":\"hideLoading\"}");
        assertEquals(View.INVISIBLE, loading().getVisibility());

        // A duration hides the close button for that many milliseconds. Advancing the clock by 500
        // ms brings it back.
        page.send("{\"handlerName\":\"hideCloseButton\",\"data\":{\"duration\":500}}");
        assertEquals(View.INVISIBLE, close().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, close().getVisibility());

        // without a duration, or with one of 0, it stays hidden; a later hide drops an earlier show
        page.send("{\"handlerName\":\"hideCloseButton\",\"data\":{\"duration\":500}}");
        // This hide has no duration, so the earlier pending show is cancelled and the button stays
        // hidden even 5 s later.
        page.send("{\"handlerName\":\"hideCloseButton\",\"data\":{}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, close().getVisibility());
        page.send("{\"handlerName\":\"showCloseButton\"}");
        assertEquals(View.VISIBLE, close().getVisibility());
        // A duration of 0 behaves like none and sets no timer.
        page.send("{\"handlerName\":\"hideCloseButton\",\"data\":{\"duration\":0}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, close().getVisibility());
    }

    @Test
    public void pageReadsTheDeviceAndHearsItsChanges() throws Exception {
        // A level of 3 on a scale of 4 is reported as 75 percent, and the charging status is
        // reported as batteryStatus 1.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3)
                .putExtra(BatteryManager.EXTRA_SCALE, 4).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendStickyBroadcast(battery);
        Page.idle();
        JSONObject pushed = page.received();
        assertEquals("deviceStatusDidChange", pushed.getString("handlerName"));
        // The pushed data is a JSON string rather than a nested object, so it is parsed a second
        // time.
        JSONObject status = new JSONObject(pushed.getString("data"));
        assertEquals(1, status.getInt("batteryStatus"));
        assertEquals(75, status.getInt("batteryLevel"));
        assertTrue(status.has("networkType"));
        // getDeviceStatus replies with the same string that was last pushed.
        assertEquals(pushed.getString("data"), page.call("getDeviceStatus", null));

        activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // A full battery maps to batteryStatus 2. The connectivity broadcast pushes a new status
        // as well, and the last push carries the full status.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Page.idle();
        assertEquals(2, new JSONObject(page.received().getString("data")).getInt("batteryStatus"));

        JSONObject info = new JSONObject((String) page.call("getDeviceInfo", null));
        assertEquals("XD", info.getString("PN"));
        assertEquals("1.0.2", info.getString("VN"));
        assertEquals("Android", info.getString("PLT"));
        assertEquals("35", info.getString("VERSION_RELEASE"));
        assertEquals(HomeFragment.getCpuArchitecture(), info.getString("CPU_ARCHITECTURE"));
    }

    @Test
    public void pageLearnsHandlersAndSdkVersion() throws Exception {
        // Handler names come back in registration order, which the bridge's insertion-ordered map
        // preserves.
        JSONArray names = ((JSONObject) page.call("supportHandlers", null)).getJSONArray("name");
        assertEquals("[\"supportHandlers\",\"loadComplete\",\"removeCache\",\"getOauthInfoSilent\",\"showCloseButton\","
                + "\"hideCloseButton\",\"hideLoading\",\"showLoading\",\"getDeviceStatus\",\"getDeviceInfo\","
                + "\"sendAnalyticsEvent\",\"getSdkVersion\"]", names.toString());
        assertEquals(XDSDK.getSDKVersion(), ((JSONObject) page.call("getSdkVersion", null)).getString("sdkVersion"));
    }

    @Test
    public void analyticsEventsReachTapDB() throws Exception {
        ShadowLog.clear();
        // A valid event is logged under "TapDB" as its name followed by its properties. The call
        // yields null because no matching reply was the last evaluated script.
        assertNull(page.call("sendAnalyticsEvent", new JSONObject("{\"eventName\":\"watch\",\"properties\":{\"room\":7}}")));
        assertEquals("onEvent watch {\"room\":7}", ShadowLog.getLogsForTag("TapDB").get(0).msg);

        // Without an eventName, the reply is an error string and nothing more is logged.
        Object reply = page.call("sendAnalyticsEvent", new JSONObject("{\"properties\":{}}"));
        assertTrue(new JSONObject((String) reply).has("err"));
        assertEquals(1, ShadowLog.getLogsForTag("TapDB").size());
    }

    @Test
    public void removeCacheClearsCacheAndCookies() throws Exception {
        CookieManager.getInstance().setCookie("https://portal.example/", "session=1");
        // removeCache clears both the WebView cache and the cookies.
        page.send("{\"handlerName\":\"removeCache\"}");
        assertTrue(page.shadow().wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("https://portal.example/"));
    }

    /** A request of the page itself or of one of its images or scripts: only isForMainFrame is asked. */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void loadErrorShowsErrorBoxAndRetryReloads() throws Exception {
        // Hiding the close button first shows that the error state brings it back.
        page.send("{\"handlerName\":\"hideCloseButton\"}");
        // An error in an image or script request leaves the page and the error box as they were.
        page.shadow().getWebViewClient().onReceivedError(page.webView, request(false), null);
        Page.idle();
        assertEquals("https://portal.example/42", page.url());
        assertEquals(View.INVISIBLE, error().getVisibility());

        // A main-frame error before loadComplete blanks the page, shows the error box and the
        // close button, and hides the spinner.
        page.shadow().getWebViewClient().onReceivedError(page.webView, request(true), null);
        Page.idle();
        assertEquals("about:blank", page.url());
        assertEquals(View.VISIBLE, error().getVisibility());
        assertEquals(View.VISIBLE, close().getVisibility());
        assertEquals(View.INVISIBLE, loading().getVisibility());

        ((ViewGroup) error()).getChildAt(1).performClick();
        // Retry shows the spinner and hides the box at once. The reload of the portal address
        // waits 2 s on the main looper.
        Page.idle();
        assertEquals(View.VISIBLE, loading().getVisibility());
        assertEquals(View.INVISIBLE, error().getVisibility());
        assertEquals("about:blank", page.url());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("https://portal.example/42", page.url());

        // After loadComplete, main-frame errors no longer replace the page.
        page.send("{\"handlerName\":\"loadComplete\"}");
        page.shadow().getWebViewClient().onReceivedError(page.webView, request(true), null);
        Page.idle();
        assertEquals("https://portal.example/42", page.url());
        assertEquals(View.INVISIBLE, error().getVisibility());
    }

    @Test
    public void newWindowOpensInAnExternalApp() {
        WebView.WebViewTransport transport = page.webView.new WebViewTransport();
        // The new window is handed back through the transport message, and onCreateWindow returns
        // true to accept it.
        assertTrue(chrome().onCreateWindow(page.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        Page.idle();
        WebView window = transport.getWebView();
        // Every URL the new window tries to load is consumed and opened as an ACTION_VIEW intent
        // to an external app.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://shop.example/item"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://shop.example/item"), started.getData());

        // a link that no installed app opens leaves the live page as it is
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an unresolvable intent fail. The URL is still
        // reported as handled.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "nohandler://item"));
    }

    @Test
    public void pickedImageGoesBackToThePage() throws Exception {
        final List<Object> values = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                values.add(value == null ? null : value[0]);
            }
        };
        Uri image = Uri.parse("content://media/external/images/1");

        // The chooser wraps a GET_CONTENT request for images, started for a result on the
        // activity.
        assertTrue(chrome().onShowFileChooser(page.webView, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // A successful result passes the picked Uri to the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));

        chrome().onShowFileChooser(page.webView, callback, null);
        // A cancelled result passes null, so the page is always answered.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        // the older entry point hands back a single Uri
        Method openFileChooser = chrome().getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        // The older openFileChooser entry point is reached by reflection, and its callback
        // receives a single Uri.
        openFileChooser.invoke(chrome(), new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                values.add(value);
            }
        });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));

        // Expected results, in order: the picked image, null from the cancel, and the image again
        // through the older entry point.
        assertEquals("[" + image + ", null, " + image + "]", values.toString());
    }

    @Test
    public void fullScreenVideoReplacesTheWebView() {
        final boolean[] hidden = {false};
        View video = new View(activity);
        // A full-screen video hides the WebView and is placed in the video container, which
        // becomes visible.
        chrome().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        ViewGroup videoContainer = (ViewGroup) content.getChildAt(1);
        assertEquals(View.GONE, page.webView.getVisibility());
        assertEquals(View.VISIBLE, videoContainer.getVisibility());
        assertEquals(video, videoContainer.getChildAt(0));

        // Hiding it calls back the video's callback, restores the WebView and empties the
        // container.
        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertEquals(View.GONE, videoContainer.getVisibility());
        assertEquals(0, videoContainer.getChildCount());
    }
}
