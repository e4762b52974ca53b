/*
 * Shows a HomeFragment dialog that is given the SDK access token, but only when the user is logged
 * in through XDSDK; otherwise it logs an error. A static reference tracks the fragment now
 * showing, so a new launch first dismisses the previous dialog. The fragment's open and close
 * events are passed on to the callback stored statically on XDLive, which setCallback replaces.
 */
package com.zenlelix.xdlive.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.XDLive;

public class XDLiveContainerActivity extends Activity {

    /**
     * Shared by all instances of this activity; it holds the fragment whose dialog is showing, or
     * null once that dialog closes.
     */
    private static HomeFragment homeFragment;

    public static void setCallback(XDLive.XDLiveCallback callback) {
        XDLive.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dismisses a dialog left open by an earlier launch, so only one is visible at a time.
        if (homeFragment != null) {
            homeFragment.getDialog().dismiss();
        }

        if (XDSDK.isLoggedIn()) {
            final HomeFragment fragment = new HomeFragment();
            homeFragment = fragment;
            // XDLive.callback is read when each event fires, so a callback set after launch still
            // receives the events.
            homeFragment.setXDLiveCallBack(new XDLive.XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (XDLive.callback != null) {
                        XDLive.callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (XDLive.callback != null) {
                        XDLive.callback.onXDLiveClosed();
                    }
                    // Clearing the static reference keeps the next onCreate from dismissing a
                    // dialog that has already closed. A later launch's fragment stays tracked.
                    if (homeFragment == fragment) {
                        homeFragment = null;
                    }
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("app_id", "0");
            bundle.putString("token", XDSDK.getAccessToken());
            // Arguments are set before show attaches the fragment, because the fragment framework
            // rejects setArguments once the fragment is attached.
            homeFragment.setArguments(bundle);

            homeFragment.show(getFragmentManager(), "home");

        } else {
            Log.e(XDLive.class.getSimpleName(), "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

}
