/*
 * Exercises XDLive's public entry points under Robolectric against a plain Activity and
 * XDLiveContainerActivity. It checks the dialog fragment tagged "home" that hosts the live page,
 * the URL it loads, the open and closed callbacks recorded in events, and function calls that pass
 * through the bridge. Each test signs in through the xdsdk.token property first. Each test closes
 * the dialog afterwards, because XDLive keeps it between tests.
 */
package com.zenlelix.xdlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.zenlelix.xdlive.view.XDLiveContainerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XDLiveTest {

    /**
     * Collects "open" and "closed" in the order XDLive reports them, so the tests can assert the
     * whole sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Signs the player in before every test. signedOutOpensNothing clears the property to test
        // the signed-out path.
        System.setProperty("xdsdk.token", "tok-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDLive.setCallback(new XDLive.XDLiveCallback() {
            @Override
            public void onXDLiveOpen() {
                events.add("open");
            }

            @Override
            public void onXDLiveClosed() {
                events.add("closed");
            }
        });
    }

    @After
    public void tearDown() {
        // Without this, the next test would start with the previous test's dialog and sign-in
        // still in place.
        Page.closeAndSignOut();
    }

    /**
     * Null when no "home" fragment exists, which is how the tests see that the dialog is gone.
     */
    private Dialog dialog() {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("home");
        return null == fragment ? null : fragment.getDialog();
    }

    @Test
    public void openShowsTheLivePageFullScreen() {
        XDLive.openXDLive(activity, "42");
        Page page = new Page(activity);

        assertTrue(dialog().isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog().getWindow().getAttributes().width);
        // Opening without a target page loads the portal address followed by the app id.
        assertEquals("https://portal.example/42", page.url());
        assertTrue(page.webView.getSettings().getUserAgentString().startsWith("XDLiveAndroid/1.0.2 "));
        assertEquals("[open]", events.toString());
    }

    @Test
    public void signedOutOpensNothing() {
        System.clearProperty("xdsdk.token");
        ShadowLog.clear();
        // Signed out, nothing opens, no callback fires, and one error is logged under the tag
        // "XDLive".
        XDLive.openXDLive(activity, "42", "https://portal.example/x");
        Page.idle();

        assertNull(dialog());
        assertTrue(events.isEmpty());
        assertEquals("Zenlelix Live can not be used without xdsdk logged in", ShadowLog.getLogsForTag("XDLive").get(0).msg);
    }

    @Test
    public void openOnAGivenPageRedirectsThroughTheEntry() {
        XDLive.openXDLive(activity, "42", "https://a.example/p?q=1");
        // {"uri":"https:\/\/a.example\/p?q=1"} in URL-safe Base64 without padding
        assertEquals("https://portal.example/42/entry-redirect?to=eyJ1cmkiOiJodHRwczpcL1wvYS5leGFtcGxlXC9wP3E9MSJ9", new Page(activity).url());

        // An empty target page is treated as none, so the plain portal address is loaded without
        // the entry redirect.
        XDLive.openXDLive(activity, "42", "");
        assertEquals("https://portal.example/42", new Page(activity).url());
    }

    @Test
    public void landscapeIsAskedForWhileOpen() {
        // While open, the activity is asked for sensor landscape. Closing then requests sensor
        // portrait, not the earlier orientation.
        XDLive.openXDLive(activity, "42", null, XDLive.XDLiveOrientationLandscape);
        Page.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        XDLive.closeXDLive();
        Page.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // the orientation is kept by the fragment class for later opens
        XDLive.openXDLive(activity, "42", null, XDLive.XDLiveOrientationDefault);
    }

    @Test
    public void closeButtonCloseAndBackDismissTheDialog() {
        XDLive.openXDLive(activity, "42");
        Page page = new Page(activity);
        ((ViewGroup) page.webView.getParent()).getChildAt(4).performClick();
        // The click on child 4 of the WebView's parent, which is the close button, posts the
        // dismissal. Idling runs it, so the fragment is gone and "closed" is recorded.
        Page.idle();
        assertNull(dialog());
        assertEquals("[open, closed]", events.toString());

        XDLive.openXDLive(activity, "42");
        Page.idle();
        XDLive.closeXDLive();
        Page.idle();
        assertNull(dialog());
        assertEquals("[open, closed, open, closed]", events.toString());

        XDLive.openXDLive(activity, "42");
        page = new Page(activity);
        // With two history entries, the first back press steps the WebView back and keeps the
        // dialog. The second, with no history left in the shadow, dismisses it.
        page.shadow().pushEntryToHistory("https://portal.example/42");
        page.shadow().pushEntryToHistory("https://portal.example/42/next");
        pressBack();
        assertEquals(1, page.shadow().getGoBackInvocations());
        assertTrue(dialog().isShowing());
        pressBack();
        assertNull(dialog());
        assertEquals("[open, closed, open, closed, open, closed]", events.toString());
    }

    @Test
    public void reopenAndCloseEvenBeforeTheDialogShows() {
        // Opening again before the looper has run still leaves a single page, the latest one with
        // app id 43.
        XDLive.openXDLive(activity, "42");
        XDLive.openXDLive(activity, "43");
        assertEquals("https://portal.example/43", new Page(activity).url());
        XDLive.openXDLive(activity, "44");
        Page.idle();
        XDLive.closeXDLive();
        Page.idle();
        assertNull(dialog());

        // Closing right after opening, before the dialog is shown, still leaves no fragment once
        // the looper runs.
        XDLive.openXDLive(activity, "42");
        XDLive.closeXDLive();
        Page.idle();
        assertNull(dialog());
    }

    /**
     * Sends the down and up events a real key press produces, then idles so that any dismissal is
     * carried out.
     */
    private void pressBack() {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Page.idle();
    }

    @Test
    public void invokeFuncReachesThePageOnceItIsLoaded() throws Exception {
        final List<JSONObject> results = new ArrayList<>();
        XDLive.FuncResultListener listener = new XDLive.FuncResultListener() {
            @Override
            public void onResult(JSONObject result) {
                results.add(result);
            }
        };
        XDLive.openXDLive(activity, "42");
        Page page = new Page(activity);
        // Before the page reports loadComplete, invokeFunc answers at once with status -1 and "not
        // ready", echoing the request's id.
        XDLive.invokeFunc(new JSONObject("{\"id\":7,\"a\":1}"), listener);
        assertEquals("{\"id\":7,\"status\":-1,\"msg\":\"not ready\"}", results.get(0).toString());

        // loadComplete marks the page ready. From then on, invokeFunc is forwarded to the page's
        // invokeFunc handler with the params as its data.
        page.send("{\"handlerName\":\"loadComplete\"}");
        XDLive.invokeFunc(new JSONObject("{\"id\":8,\"a\":1}"), listener);
        JSONObject call = page.received();
        assertEquals("invokeFunc", call.getString("handlerName"));
        assertEquals("{\"id\":8,\"a\":1}", call.getJSONObject("data").toString());
        // The page's reply is routed back through the pending bridge callback to the listener
        // unchanged.
        page.reply(new JSONObject("{\"id\":8,\"status\":0}"));
        assertEquals("{\"id\":8,\"status\":0}", results.get(1).toString());
    }

    @Test
    public void invokeFunAnswersUnityAsStrings() throws Exception {
        final List<String> results = new ArrayList<>();
        XDLive.FunResultStringListener listener = new XDLive.FunResultStringListener() {
            @Override
            public void onResult(String result) {
                results.add(result);
            }
        };
        // Params that are not a JSON object are answered at once as a string carrying the
        // unity_callback_id and status -1 "illegal params".
        XDLive.invokeFun("u1", "[1,2]", listener);
        assertEquals("{\"unity_callback_id\":\"u1\",\"status\":-1,\"msg\":\"illegal params\"}", results.get(0));

        XDLive.openXDLive(activity, "42");
        Page page = new Page(activity);
        page.send("{\"handlerName\":\"loadComplete\"}");
        // a game calls from its own thread
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                XDLive.invokeFun("u2", "{\"id\":9}", listener);
            }
        });
        game.start();
        game.join();
        // The call from the game thread only posts to the main looper, so the message reaches the
        // page once the looper is idled.
        Page.idle();
        page.reply(new JSONObject("{\"id\":9,\"status\":0}"));
        assertEquals("{\"id\":9,\"status\":0}", results.get(1));
    }

    @Test
    public void containerActivityOpensTheLivePage() {
        // Hands the container activity the callback set in setUp, so its opens and closes land in
        // events too.
        XDLiveContainerActivity.setCallback(XDLive.callback);
        Intent launch = new Intent(activity, XDLiveContainerActivity.class);
        // Fails if the manifest does not declare XDLiveContainerActivity.
        assertNotNull(activity.getPackageManager().resolveActivity(launch, 0));
        activity = Robolectric.buildActivity(XDLiveContainerActivity.class, launch).setup().get();
        Page page = new Page(activity);
        assertTrue(dialog().isShowing());
        // The container opens the page for app id 0.
        assertEquals("https://portal.example/0", page.url());

        // a second launch closes the first one's page and keeps one page when the device turns
        ActivityController<XDLiveContainerActivity> second = Robolectric.buildActivity(XDLiveContainerActivity.class, launch).setup();
        // Idling commits the second activity's page, which closes the first activity's dialog.
        Page.idle();
        assertNull(dialog());
        Configuration landscape = new Configuration(second.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        second.configurationChange(landscape);
        // After the rotation, the recreated activity still holds exactly one fragment, so no
        // duplicate page was added.
        assertEquals(1, second.get().getFragmentManager().getFragments().size());
        // and a third launch closes the second one's
        activity = Robolectric.buildActivity(XDLiveContainerActivity.class, launch).setup().get();
        Page.idle();
        assertNull(second.get().getFragmentManager().findFragmentByTag("home"));

        dialog().dismiss();
        Page.idle();
        // The sequence is: first open, second open, first closed, third open, second closed, and
        // the final dismiss.
        assertEquals("[open, open, closed, open, closed, closed]", events.toString());
    }
}
