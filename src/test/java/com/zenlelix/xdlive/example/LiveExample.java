/*
 * Runs XDLive end to end under Robolectric with its output logged to standard output, as a
 * demonstration rather than a check. A plain activity opens the live page. The page side, played
 * through Page, reports loadComplete, receives the game's invokeFun call and answers it. Then
 * XDLiveContainerActivity is launched on its own. Each step prints what happened and skips ahead
 * when no page opened.
 */
package com.zenlelix.xdlive.example;

import android.app.Activity;

import com.zenlelix.xdlive.Page;
import com.zenlelix.xdlive.XDLive;
import com.zenlelix.xdlive.view.XDLiveContainerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs XDLive as its hosts do, with Robolectric as Android: first as a game that opens the live
 * page and calls a function of it, then as Android launching XDLiveContainerActivity. The page's
 * part is played through the bridge. Settings (system properties): xdsdk.token (signed out
 * without it), appId, url, params.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output to standard output so that XDLive's own messages appear
        // alongside the printed steps.
        ShadowLog.stream = System.out;
        String appId = System.getProperty("appId", "1001");
        String url = System.getProperty("url", "https://portal.example/rooms/7");
        // Each setting falls back to a default when its system property is absent. xdsdk.token has
        // no default, so without it nothing opens.
        String params = System.getProperty("params", "{\"id\":1,\"action\":\"follow\"}");

        System.out.println("== as a game: XDLive.openXDLive(activity, \"" + appId + "\", \"" + url + "\")");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XDLive.setCallback(new XDLive.XDLiveCallback() {
            @Override
            public void onXDLiveOpen() {
                System.out.println("game: onXDLiveOpen");
            }

            @Override
            public void onXDLiveClosed() {
                System.out.println("game: onXDLiveClosed");
            }
        });
        XDLive.openXDLive(game, appId, url);
        Page page = openedPage(game);
        if (null != page) {
            System.out.println("WebView loaded " + page.url());
            // The page must report loadComplete first, or invokeFun is answered "not ready"
            // without reaching the page.
            page.send("{\"handlerName\":\"loadComplete\"}");
            System.out.println("game: XDLive.invokeFun(\"unity-1\", " + params + ")");
            XDLive.invokeFun("unity-1", params, new XDLive.FunResultStringListener() {
                @Override
                public void onResult(String result) {
                    System.out.println("game: invokeFun result " + result);
                }
            });
            // The call was evaluated into the page synchronously, so it is the last received
            // message. It is matched by handler name.
            JSONObject call = page.received();
            if (null != call && "invokeFunc".equals(call.optString("handlerName"))) {
                System.out.println("page: received " + call);
                JSONObject data = call.getJSONObject("data");
                // The reply echoes the request's id with status 0, and its msg names the requested
                // action.
                page.reply(new JSONObject().put("id", data.opt("id")).put("status", 0).put("msg", "done " + data.optString("action")));
            }
            XDLive.closeXDLive();
            Page.idle();
        }

        System.out.println("== as Android: launching XDLiveContainerActivity");
        // Launched without extras, as Android would start it from its manifest entry.
        page = openedPage(Robolectric.buildActivity(XDLiveContainerActivity.class).setup().get());
        if (null != page) {
            System.out.println("WebView loaded " + page.url());
        }
    }

    /**
     * Idles first so the posted fragment transaction commits. Returns null when no "home" fragment
     * exists, for example when signed out.
     */
    private static Page openedPage(Activity activity) {
        Page.idle();
        if (null == activity.getFragmentManager().findFragmentByTag("home")) {
            System.out.println("no live page opened");
            return null;
        }
        return new Page(activity);
    }
}
