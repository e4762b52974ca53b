/*
 * Shows a full-screen dialog whose content is a web page, built from the app id and an optional
 * redirect URL, with native overlays drawn on top of it: a close button, a loading spinner, an
 * error box with a retry button, and a container for full-screen video. The page drives the native
 * side by calling named bridge handlers that are registered before the first load. Those handlers
 * let the page read the token and device data, forward analytics events and toggle the overlays.
 * Every overlay change is queued as a message code on HomeHandler, so delayed steps such as the
 * retry reload and the timed return of the close button can be cancelled together. Battery and
 * connectivity broadcasts push fresh device status to the page. Once the page reports
 * "loadComplete", the fragment registers with InvokeFuncService so that native calls reach the
 * page's "invokeFunc" handler; onDestroy undoes the receiver, the service registration, the
 * pending messages and the web view.
 */
package com.zenlelix.xdlive.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.InvokeFuncService;
import com.zenlelix.xdlive.Utils;
import com.zenlelix.xdlive.XDLive;
import com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an arguments bundle holding "app_id", "token" and "url" before it is shown, since
 * onCreateView reads them unchecked. The callback and orientation setters must also run before the
 * dialog is created, because onActivityCreated and onViewCreated read those values once.
 */
public class HomeFragment extends DialogFragment {

    /**
     * Set only when onViewCreated itself switched the activity to landscape, so that onDestroyView
     * changes the orientation back only in that case.
     */
    private boolean needAdjustOrientation = false;
    /**
     * Filled from the arguments in onCreateView; appID and url are reused by every reload of the
     * home page, and token is given only to pages on the home origin.
     */
    private String appID = "";
    private String token;
    private String url;

    /**
     * Request code that ties the chooser started by openImageChooserActivity to the result handled
     * in onActivityResult; any other code is ignored there.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    /**
     * Message codes 16 to 21 handled by HomeHandler come in hide/show pairs for the close button,
     * the spinner and the error box; all codes must stay distinct from one another.
     */
    private static final int HIDE_CLOSE = 16;

    private static final int SHOW_CLOSE = 17;

    private static final int HIDE_LOADING = 18;

    private static final int SHOW_LOADING = 19;

    private static final int HIDE_ERROR = 20;

    private static final int SHOW_ERROR = 21;

    /**
     * BLANK and REFRESH load pages instead of toggling visibility: BLANK clears a failed page, and
     * REFRESH rebuilds the home URL the same way onViewCreated does.
     */
    private static final int BLANK = 32;

    private static final int REFRESH = 33;

    /**
     * Size in dp, turned into pixels by Utils.dip2px when the close button is laid out.
     */
    private static final int CLOSE_BUTTON_HEIGHT = 20;

    private static final int CLOSE_BUTTON_WIDTH = 20;

    /**
     * Base of every home page load, and also the origin that isHomePageUrl matches before the
     * token is handed out.
     */
    private static final String HOME_PAGE_URL = "https://portal.example/";

    /**
     * Becomes true when the page calls "loadComplete" and stays true for the life of the fragment;
     * from then on, main-frame load errors no longer switch to the error view.
     */
    private boolean loadCompleted = false;

    /**
     * Created in onCreateView and set back to null in onDestroy after it is destroyed.
     */
    private JavaScriptBridgeWebView webview;
    private RelativeLayout content;
    /**
     * Holds the view that the page asks to show full screen, usually video; it is GONE except
     * between onShowCustomView and onHideCustomView.
     */
    private FrameLayout videoContainer;
    private ImageButton closeButton;
    private ProgressBar loading;
    private LinearLayout errorContainer;
    private ImageView errorImage;
    private TextView errorMessage;
    private Button refreshButton;

    /**
     * Pending file chooser callbacks: the single-Uri one comes from the legacy openFileChooser
     * paths and the array one from onShowFileChooser. onActivityResult answers one of them and
     * clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Posts to the looper of the thread that ran onViewCreated, so bridge handlers and web view
     * callbacks change the views there, in the order the messages were sent.
     */
    private HomeHandler handler;

    private DeviceStatusReceiver receiver;

    /**
     * Created in onViewCreated but added to InvokeFuncService only after "loadComplete", so native
     * calls do not reach a page that is not ready; it is removed in onDestroy.
     */
    private InvokeFuncService.FuncHandler funcHandler;


    /**
     * Told when the dialog opens (onActivityCreated) and closes (onDestroyView); it may be null,
     * in which case no one is notified.
     */
    private XDLive.XDLiveCallback xdLiveCallback;

    /**
     * Static, so a value set through setXDLiveOrientation applies to every later instance. Only
     * ORIENTATION_LANDSCAPE makes onViewCreated force the activity into landscape.
     */
    private static int xdlOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Builds the whole view tree in code. The children of content are added in drawing order, so
     * each later one draws above the earlier ones: web view, video container, spinner, error box,
     * close button. The arguments must be set, because a missing bundle makes bundle.getString
     * throw here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(contentLayoutParams);
        content.setBackgroundColor(Color.rgb(51, 51, 51));

        webview = new JavaScriptBridgeWebView(getActivity());
        RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(webviewLayoutParams);
        webview.setBackgroundColor(Color.rgb(51, 51, 51));
        content.addView(webview);

        // Added after the web view so that full-screen video covers the page; it stays hidden
        // until the page shows a custom view.
        videoContainer = new FrameLayout(getActivity());
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoContainer.setLayoutParams(videoLayoutParams);
        content.addView(videoContainer);

        // Centered over the page and visible from the start; it is hidden only by a HIDE_LOADING
        // message.
        loading = new ProgressBar(getActivity());
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(loadingLayoutParams);
        loading.setBackgroundColor(Color.TRANSPARENT);
        content.addView(loading);

        // Message text above a retry button, centered and kept INVISIBLE until a SHOW_ERROR
        // message arrives.
        errorContainer = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams errorContainerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorContainer.setLayoutParams(errorContainerLayoutParams);
        errorContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        errorContainer.setOrientation(LinearLayout.VERTICAL);
        errorMessage = new TextView(getActivity());
        LinearLayout.LayoutParams errorMessageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorMessageLayoutParams.setMargins(0, 0, 0, Utils.dip2px(getActivity(), 9));
        errorMessage.setLayoutParams(errorMessageLayoutParams);
        errorMessage.setText("数据加载失败，请重试");
        errorMessage.setTextColor(Color.WHITE);
        errorMessage.setTextSize(14);
        errorContainer.addView(errorMessage);
        // Rounded, filled background for the retry button, with a stroke in the same color as the
        // fill.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.rgb(225, 201, 0));
        shape.setStroke(1, Color.rgb(225, 201, 0));
        shape.setCornerRadius(15);
        refreshButton = new Button(getActivity());
        LinearLayout.LayoutParams refreshButtonLayoutParams = new LinearLayout.LayoutParams(Utils.dip2px(getActivity(), 90), Utils.dip2px(getActivity(), 32));
        refreshButton.setLayoutParams(refreshButtonLayoutParams);
        refreshButton.setText("重试");
        refreshButton.setPadding(0, 0, 0, 0);
        refreshButton.setBackground(shape);
        refreshButton.setTextColor(Color.BLACK);
        refreshButton.setGravity(Gravity.CENTER);
        refreshButton.setTextSize(14);
        errorContainer.addView(refreshButton);
        errorContainer.setVisibility(View.INVISIBLE);
        content.addView(errorContainer);

        // The close icon is built from embedded Base64 image bytes decoded into a Bitmap, so no
        // drawable resource is needed.
        byte[] closeImageData = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAMgAAADICAYAAACtWK6eAAAL20lEQVR4Xu3dz+8kRRnH8TeJG374A8Nd4w8UAwYxmmgQgci66OJyNOLBiwcTTEz8Hzx7wYgaL3oQbppsxIVFsiouXESiElcTIVkOnkhAVsBwMbXbvTs7O9/p6u56qp6q+swRq2uqP/W8fHq2e+Z7FbtfNwIPAPcAtwDXAC8Ap4BHgecPOE7/WQl4TuDTwFeBO4GPA28MdX0SeAR4aXvxV239hxuAh4dJ9p3o48CDwIue09DalMCQwMeAnwCfn0jk58B3gNfGcZtA3g88BXw4MtZXgGPAM5HjNUwJlEjgduDXwHsj3/wMcAR4OYwfgVwL/Bm4KXKScdibwGHg9MzjNFwJ5Egg4HgSCPU95/VX4LPhEmwE8lPgm3Nm2BgbruO+DPx+4fE6TAlYJBA+Z/wGuG7h5D8Evh2AfCLBh+6A5F7g6YWL0WFKIGUCdwDhc/JSHONabg5Avg98N8HqdLmVIERNsTqBpZdVu974ewFIuN4K/+SV4vXW0El0uZUiTc0xN4FwWRU6R7gtkeL1bADyH+DdKWYb5lAnSRimpopOIGXnGN/0lQDkdeBd0cuIGygkcTlpVJoELHCElZ0LQP4OhBspqV/64J46Uc23K4FUH8h3zX0mAPlB+Ocso+zVSYyC1bTnE7DqHGO8DwUgnwSeMwxc90kMw+146ruAxxL8U+6+CG8bbxSGT/7h9rrVS53EKtk+57XuHCHV48D9I5Dw/NWfgOsN8xYSw3A7mjoHjvCw4q3A2c2HFcMzVeGxX8uX7pNYptv+3OGy6kTC+xwHJRa+5hEe3L34sOI48IvDk4+HDLNWJzEMt+Gpc3SOt4H7NhvF9vdBQr5C0nCVVXpqRXDs6iDqJJVWUMPLLoZjHxB1koYrrqJTK4pjCoiQVFRJDS61OI4YIELSYOVVcEoucMQCEZIKKqqhJbrBMQeIkDRUgY5PxRWOuUCExHFlNbA0dziWABGSBirR4Sm4xLEUiJA4rLCKl+QWxxogQlJxRTpaumsca4EIiaNKq3Ap7nGkACIkFVamgyVXgSMVECFxUHEVLeHu4ZuAc38OdM4pXvFU7pyDN8fuepp36Vx6Cnhpcv0cF3CE73NcbXjKyXCk7CDj+QqJ4c5XPnV1OCyA6HKr8io2Wn6VOKyACIlRlVU6bbU4LIEISaXVnHjZVeOwBiIkiautsumqx5EDiJBUVtWJltsEjlxAhCRR1VUyTTM4cgIRkkqqe+Uym8KRG4iQrKw+54c3h6MEECFxXuULl9ckjlJAhGRhFTo9rFkcJYEIidNqn7mspnGUBiIkM6vR2fDmcXgAIiTOqj5yOV3g8AJESCKr0smwbnB4AiIkTqp/Yhld4fAGREh8I+kOh0cgOZEcBU75rkk3q+sSh1cguZD8D/iSkEwi7BaHZyBCMlm3WQZ0jcM7ECHJYuDAN+keRw1AhKQMEuEYck/5sz+WW5nj11L0meTCDgrHRiXXAkSdxPL/fi7NLRxbOdcEREhskQjHjnxrAyIkNkiE44BcawQiJGmRCMeePGsFIiRpkAjHRI41AxGSdUiEIyK/2oEIScQm7xiSA0f4Z/NjwMllS/RxVAtAhGReLeXC0cRzbq0AEZI4JMIRl9PFUS0BEZL9my8cM3GE4a0BEZLdRSAcC3C0CkRILi8G4ViIo2UgQnKhKIRjBY7WgfSORDhW4ugBSK9IhCMBjl6A9IZEOBLh6AlIL0iEIyGO3oC0jkQ4EuPoEUirSITDAEevQFpDIhxGOHoG0goS4TDE0TuQ2pEIhzEOAbkQcI0/KSQcGXAIyKWQa0IiHJlwCMjlQdeARDgy4hCQK8P2jEQ4MuMQkN2Be0QiHAVwCMjBoXtCIhyFcAjI/uA9IBGOgjgEZDr8kkiEY3p/zEe0+J301KEFJMeBq1NPvDHf9p9eEA7DsOdMLSBxaeUs2LCiE5lBxqXQ4SgBid/0HEjeHpZzKH5Zs0fqDwXNiExAZoSV6UcQ5q1o3mjhmJdXk7+LNTOC2cNzdJLZi4o4QDgiQtoeog6yILQKO4lwLNtndZCFuYXDaukkwrFik9VBVoRXARLhWLe/6iAr8/PcSYQjweaqgyQI0WEnEY40+6oOkihHT51EOBJuqjpIwjAddBLhSLuf6iCJ8yzZSYTDYDPVQQxCLdBJhMNmH9VBjHIdO8kTgOVzVeF9wvNbR4BThufS7dTqIHZbH24kCohdvllmFhCbmHPfZdclls0+6hLLINfcOMZTEBKDzVQHSRtqjm8f7luxkKTdT3WQhHnm+P56zHKFJCalyDHqIJFBTQzzgkOXW2n28+IsArI+UG84hGT9ngpIogy94hCSRBusDrI8SO84hGT53qqDrMyuFhxCsnKj1UHmB1gbDiGZv8fqIAszqxWHkCzccHWQ+OBy4NAPx8XvR5aRAhIXcw4c4w2+sCL99GjcvpiPEpDpiHPiGB9Zz/E8l+64T++9HjWZyKgEjnFJQhJRwNZD1EEOTrgkDiGxrvzI+QVkd1AecAhJZBFbDhOQK9P1hENILKs/Ym4BuTwkjziEJKKQrYYIyKVkPeMQEisBE/MKyIWAasAhJAWQCEhdOIQkM5LegdTUObZLQ/dJMmDpGUjNONRJMuAIb9ErkBZwCEkGJD0CaQmHkBgj6Q1IiziExBBJT0BaxiEkRkh6AdIDDiExQNIDkJ5wCEliJK0D6RGHkCRE0jKQnnEISSIkrQIRjksFojvuK7C0CCQHjjeBoxX92TMhWYikNSC5cBwGTi/MvNRhQrIg+ZaACMd0AQjJdEaXjWgFiHDEb7yQxGfVxMOKwjFjw4ehQhKZWe0dRDgiN3rHMCGJyK5mIMIRscETQ4RkIqBagQjHehy6mRiRYY1AhCNiY2cOydVJjgEnZ66t6PDagAiHXbnkQBL+vMN9NSGpCYhw2OHIeblVFZJagAiHPQ4h2ZFxDUCEIx8OIdnK2jsQ4ciPQ0g2MvcMRDjK4RCSIQGvQISjPA4hcfrDccLhB0f3SLx1EOHwh6NrJJ6ACIdfHN0i8QJEOPzj6BKJByDCUQ+O7pCUBiIc9eHoCklJIMJRL45ukJQCIhz14+gCSQkgwtEOjuaR5AYiHO3haBpJTiDC0S6OZpHkAiIc7eNoEkkOIMLRD47mkFgDEY7+cDSFxBKIcPSLoxkkVkCEQziaQGIBRDiEYzuBan9SKDUQ4RCOgxKoEklKIMIhHFMJVIckFRDhmCoN/e9VfiZJAUQ4VPxzE6imk6wFIhxzS0Pjq+oka4AIh4p9bQLuO8lSIMKxtjR0fBWdZAkQ4VBxp07AbSeZC0Q4UpeG5nPdSeYACX/45JfAIcM9fRM4DJw2fA9N7TcBd50kFkjA8SvgHYbZCodhuBVN7QpJDBDhqKi6GllqQPIYcK3h+UT9paspIMJhuEOaem8CtwNPlkayD4hwqIJLJ1AcyUFAhKN0aej9xwSKItkFRDhUnN4SKIZkG4hweCsNradoJ9kEEm4CPmG8H28BR4A/GL+Ppm8zgbuAE8A1xqd3D/BUeI8RyIeA54DrDd9Y9zkMw+1o6hyXW68BtwJnRyDPAp8xDFk4DMPtcOocSH4H3B2AfAU4bhiyLqsMw+146hyXW4cDkJ8B3zAKWp3DKFhNez4B607ycADyLyB8Bkn9Cp0jfPB/OvXEmk8JbCRwJ/C40Qf3vwQg54B3Jo5cnSNxoJpubwJWneRVCyDCoWoukYAFknMByD+BjyQ6o/8C9wJ/TDSfplECcxK4Y7jcum7OQXvGnglAfgR8K8GE6hwJQtQUqxNI2UkeCkDC/Y9wH2TNSx/I16SnY1MnkOqD+23jjcLfAl9YuEp1joXB6TDTBNZ2knBv8P4RyAeBcOfwfTOXLBwzA9PwrAksRfLycGX1782HFT8wfMD5aOQpvAocBZ6JHK9hSqBEAp8bvr77nsg3/8fwQO3ZMH77cfcbgIeAr09MFm7MPAi8GPmmGqYESiZwE/BjIDyesu/1i6Guw8OK518HfaPwRuCB4Sd4bh7uUv5tuAx7FHi+5NnqvZXAwgQ+BXwNCB/ibwHeAF4ATgKPAC9tz/t/sMtNE6KD/gkAAAAASUVORK5CYII=", Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(closeImageData, 0, closeImageData.length);
        closeButton = new ImageButton(getActivity());
        // Placed at the top left of content; the 4 dp padding on each side shrinks the drawn icon
        // inside its 20 by 20 dp box, and the color filter tints it white.
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(Utils.dip2px(getActivity(), CLOSE_BUTTON_WIDTH), Utils.dip2px(getActivity(), CLOSE_BUTTON_HEIGHT));
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeButtonLayoutParams.setMargins(Utils.dip2px(getActivity(), 26), Utils.dip2px(getActivity(), 5), 0, 0);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setPadding(Utils.dip2px(getActivity(), 4), Utils.dip2px(getActivity(), 4), Utils.dip2px(getActivity(), 4), Utils.dip2px(getActivity(), 4));
        closeButton.setBackground(null);
        closeButton.setImageBitmap(bitmap);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setColorFilter(Color.WHITE);
        content.addView(closeButton);

        // Reads the arguments once; getArguments returns null when none were set, and the next
        // line would then throw.
        Bundle bundle = getArguments();
        appID = bundle.getString("app_id");
        token = bundle.getString("token");
        url = bundle.getString("url");

        // Back first walks back through the web view's history; when there is no page to go back
        // to, back() returns false and the dialog handles the key itself.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return back();
                }

                return false;
            }
        });


        // Hidden until onShowCustomView, so it neither covers nor takes touches from the page.
        videoContainer.setVisibility(View.GONE);

        return content;
    }

    /**
     * The order here matters: the handler must exist before initWebView registers bridge handlers
     * and the error callback that post to it, and those handlers must be registered before loadUrl
     * starts the page.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new HomeHandler(this);
        receiver = new DeviceStatusReceiver(this);
        // Resizes the activity window when the soft keyboard opens, so page inputs are not covered
        // by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the spinner and hides the error box at once, then reloads the home
                // page 2000 ms later through a REFRESH message; hideCloseButton and onDestroy can
                // cancel that pending reload.
                handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                handler.sendMessage(handler.obtainMessage(HIDE_ERROR));
                handler.sendMessageDelayed(handler.obtainMessage(REFRESH), 2000);
            }
        });

        initWebView();
        // Adds a fixed SDK prefix in front of the default user agent, keeping the default text
        // after it.
        webview.getSettings().setUserAgentString("XDLiveAndroid/1.0.2 " + webview.getSettings().getUserAgentString());

        // For example, with appID "abc" and no url the page loaded is the home base followed by
        // "abc"; with a url it also gets a Base64 redirect path from getUrlExtra.
        webview.loadUrl(String.format("%s%s", HOME_PAGE_URL, getUrlExtra(appID, url)));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state soon after it registers and pushes a first status to the page without waiting for
        // a change.
        getActivity().registerReceiver(receiver, filter);

        int currentOrientation = getActivity().getRequestedOrientation();
        // Landscape is forced only when the shared orientation asks for it and the activity is not
        // already in sensor landscape; the flag records this for onDestroyView.
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && xdlOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            needAdjustOrientation = true;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        funcHandler = new HomeFuncHandler(this);
    }

    /**
     * Window flags and requestFeature are set before super.onActivityCreated, because the
     * DialogFragment superclass gives the dialog its content view there, and a window feature
     * cannot be requested after content has been set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        super.onActivityCreated(savedInstanceState);
        if (null != xdLiveCallback) {
            xdLiveCallback.onXDLiveOpen();
        }
    }

    /**
     * Stretches the dialog window to fill the screen and gives it a transparent background, so
     * only the dark content layout shows and none of the dialog's default frame.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            Window window = dialog.getWindow();
            if (null != window) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requests sensor portrait only when onViewCreated had forced landscape; otherwise the
        // activity's orientation is left as it is.
        if (needAdjustOrientation) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (null != xdLiveCallback) {
            xdLiveCallback.onXDLiveClosed();
        }
    }

    /**
     * Undoes what onViewCreated and "loadComplete" set up. Clearing the handler's queue stops a
     * pending REFRESH or delayed SHOW_CLOSE from running against the destroyed web view. The web
     * view is detached from content before destroy, and the field is then set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        InvokeFuncService.INSTANCE.removeHandler(funcHandler);
        handler.removeCallbacksAndMessages(null);
        if(webview != null) {
            webview.removeAllViews();
            content.removeView(webview);
            webview.setTag(null);
            webview.clearHistory();
            webview.destroy();
            webview = null;
        }
        funcHandler = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other requests started through this fragment are ignored here.
        if (requestCode != FILE_CHOOSER_RESULT_CODE) {
            return;
        }
        // The picked image goes to whichever page callback is waiting, and null when cancelled.
        Uri result = (resultCode == Activity.RESULT_OK && null != data) ? data.getData() : null;
        // Only one callback is answered per result; the array form is checked first. A cancelled
        // or empty pick sends null, and each callback is dropped after its answer so a later
        // chooser can store a new one.
        if (null != uploadMessageAboveL) {
            uploadMessageAboveL.onReceiveValue(null == result ? null : new Uri[]{result});
            uploadMessageAboveL = null;
        } else if (null != uploadMessage) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * Must be called before the dialog is created, since the open notification is sent from
     * onActivityCreated.
     */
    public void setXDLiveCallBack(XDLive.XDLiveCallback xdLiveCallBack) {
        xdLiveCallback = xdLiveCallBack;
    }

    /**
     * Writes the static field, so it also affects instances shown later; it is read only in
     * onViewCreated.
     */
    public void setXDLiveOrientation(int orientation) {
        xdlOrientation = orientation;
    }

    /**
     * Exposes native functions to page script under fixed names and installs the web view and
     * chrome clients. A handler with no reply leaves the page's callback unanswered: removeCache,
     * showCloseButton, hideCloseButton, hideLoading and showLoading never reply.
     */
    private void initWebView() {
        // Replies {"name": [...]} with every handler name registered so far; because the page
        // calls it after loading, the list includes all handlers registered below.
        webview.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                JSONObject object = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    for (String name : webview.getRegisteredHandlerNameList()) {
                        array.put(name);
                    }
                    object.put("name", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                callback.onResult(object);
            }
        });

        // Marks the page ready: later main-frame errors are ignored, the spinner is hidden, and
        // native calls start to be forwarded to the page through funcHandler.
        webview.registerHandler("loadComplete", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                loadCompleted = true;
                if (null != handler) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }

                InvokeFuncService.INSTANCE.addFuncHandler(funcHandler);
            }
        });

        // Clears the web view cache, including disk files, and all cookies. Before Lollipop this
        // uses the sync manager and removes cookies synchronously; on later versions removal runs
        // asynchronously and its result is ignored.
        webview.registerHandler("removeCache", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                webview.clearCache(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().startSync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    CookieSyncManager.getInstance().stopSync();
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            // a callback which is executed when the cookies have been removed
                        }
                    });
                }
            }
        });

        // The token is given only when the page currently shown has the same scheme, host and port
        // as the home URL. The reply is a JSON string such as {"token":"t"}, or {"err":"no access
        // token"} otherwise.
        webview.registerHandler("getOauthInfoSilent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (null != token && null != webview && isHomePageUrl(webview.getUrl())) {
                    callback.onResult(loginResponse2Json(token));
                } else {
                    callback.onResult(errResponse2Json("no access token"));
                }
            }
        });

        webview.registerHandler("showCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (null != handler) {
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                }
            }
        });

        // Needs a JSONObject argument, otherwise nothing happens. Every pending handler message is
        // cancelled first, including a pending retry reload. With {"duration":3000} the button
        // hides and comes back after 3000 ms; a duration of 0 or below, or no duration key, keeps
        // it hidden. A duration that getInt cannot read throws before anything changes.
        webview.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (data instanceof JSONObject && null != handler) {
                    try {
                        if (((JSONObject) data).has("duration")) {
                            int duration = ((JSONObject) data).getInt("duration");
                            handler.removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                            if (duration > 0) {
                                handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                            }
                        } else {
                            handler.removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        webview.registerHandler("hideLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (null != handler) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });

        webview.registerHandler("showLoading", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (null != handler) {
                    handler.sendMessage(handler.obtainMessage(SHOW_LOADING));
                }
            }
        });

        // Replies with the same JSON string that deviceStatusDidChange pushes, built fresh on each
        // call.
        webview.registerHandler("getDeviceStatus", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                callback.onResult(deviceStatus2Json());
            }
        });

        webview.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                callback.onResult(deviceInfo2Json());
            }
        });

        // Expects {"eventName": string, "properties": object}. A wrong argument type or a missing
        // key throws, and the error message is sent back as {"err":...}; a successful forward
        // sends no reply.
        webview.registerHandler("sendAnalyticsEvent", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                try {
                    JSONObject eventObject = (JSONObject) data;
                    String eventCode = eventObject.getString("eventName");
                    JSONObject properties = eventObject.getJSONObject("properties");
                    sendAnalyticsEvent(eventCode, properties);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.onResult(errResponse2Json(e.getLocalizedMessage()));
                    }
                }
            }
        });

        // Replies {"sdkVersion": ...}; if building the object fails, no reply is sent.
        webview.registerHandler("getSdkVersion", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sdkVersion", XDSDK.getSDKVersion());
                    callback.onResult(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only errors of the page itself before "loadComplete" switch to the error view;
                // a failed image or script does not. The messages are handled in order: blank the
                // page, show the error box, show the close button so the user can leave, then stop
                // the spinner.
                if (loadCompleted || !request.isForMainFrame()) {
                    return;
                }
                handler.sendMessage(handler.obtainMessage(BLANK));
                handler.sendMessage(handler.obtainMessage(SHOW_ERROR));
                handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
            }

        });

        // Handles pop-up windows, file choosing and full-screen views for the page.
        webview.setWebChromeClient(new WebChromeClient() {
            // Kept from onShowCustomView so that onHideCustomView can tell the web view the custom
            // view is gone.
            CustomViewCallback customViewCallback;

            // Pop-ups never open inside the app: a detached WebView receives the new window, and
            // its first navigation is sent to an external ACTION_VIEW activity instead of being
            // loaded. When no activity can handle the URL, the error is only logged.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // The new window must be set on the transport and the message sent back, otherwise
                // the page's window-open request is not completed.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }


            // Legacy file chooser entry points, not part of the public WebChromeClient API
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            // Each legacy overload ignores the accept type and capture hints and opens the same
            // image chooser; its answer arrives through uploadMessage in onActivityResult.
            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            // Returning true means the app takes over the callback and answers it from
            // onActivityResult; the chooser parameters are ignored and only images can be picked.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            // Hides the page and shows the supplied view in the video container until the page or
            // the user leaves full screen.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webview.setVisibility(View.GONE);
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(view);
                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }

            // Reverses onShowCustomView: it tells the web view first, then brings the page back
            // and empties and hides the container.
            @Override
            public void onHideCustomView() {
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                webview.setVisibility(View.VISIBLE);
                videoContainer.removeAllViews();
                videoContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }


        });

        // Returning false passes every key on to the default handling, so the dialog's back
        // handling in onCreateView still runs.
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Returns true when the key was used to go back one page in history, and false when the web
     * view is gone or has no history, so the caller can close instead.
     */
    public boolean back() {

        if (null != webview && webview.canGoBack()) {
            webview.goBack();
            return true;
        }

        return false;
    }

    /**
     * Holds the fragment weakly so the registered receiver does not keep it alive; each battery or
     * connectivity broadcast pushes a new status to the page, and broadcasts after the fragment is
     * collected are dropped.
     */
    private static class DeviceStatusReceiver extends BroadcastReceiver {
        private final WeakReference<HomeFragment> mFragmentWeRef;

        public DeviceStatusReceiver(HomeFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HomeFragment fragment = mFragmentWeRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onDeviceStatusDidChange();
        }
    }

    private void onDeviceStatusDidChange() {
        // Pushes the status to the page's "deviceStatusDidChange" handler without waiting for an
        // answer.
        webview.callHandler("deviceStatusDidChange", deviceStatus2Json());
    }

    /**
     * Starts a system chooser for openable image content; the pick comes back through
     * onActivityResult with FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Wraps a message as {"err": message}. A null message leaves the key out, because org.json put
     * with a null value removes the key, and the result is then "{}"; "{}" is also returned if
     * building fails.
     */
    private String errResponse2Json(String err) {
        String json = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("err", err);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same shape as errResponse2Json but under the key "token"; for example the token "t" gives
     * {"token":"t"}.
     */
    private String loginResponse2Json(String token) {
        String json = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("token", token);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the sticky battery intent without registering a receiver. The level is turned into a
     * truncated percentage: level 45 with scale 100 gives 45, and level 1 with scale 3 gives 33.
     * batteryStatus is 2 when full, 1 when charging and 0 otherwise. Any failure, for example a
     * fragment no longer attached, returns "{}".
     */
    private String deviceStatus2Json() {
        String json = "{}";
        try {
            Intent batteryInfoIntent = getActivity().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int battery = (int) ((float) level / scale * 100);
            int status = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int batteryStatus = 0;
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryStatus = 2;
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                batteryStatus = 1;
            }
            JSONObject object = new JSONObject();
            object.put("batteryStatus", batteryStatus);
            object.put("batteryLevel", battery);
            object.put("networkType", getNetworkState(getActivity()));
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fixed product fields plus device data; language and country are display names in the default
     * locale, and VERSION_RELEASE holds the API level as text, for example "28", not the release
     * name.
     */
    private String deviceInfo2Json() {
        String json = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("PN", "XD");
            object.put("VN", "1.0.2");
            object.put("LANG", Locale.getDefault().getDisplayLanguage());
            object.put("LOC", Locale.getDefault().getDisplayCountry());
            object.put("PLT", "Android");
            object.put("MANUFACTURER", Build.MANUFACTURER);
            object.put("MODEL", Build.MODEL);
            object.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
            object.put("CPU_ARCHITECTURE", getCpuArchitecture());
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns 0 when there is no connectivity service or no available active network. It returns 2
     * whenever Wi-Fi is connected or connecting, even if another network is active. Otherwise it
     * maps the mobile network type, and unlisted types give 1.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == connManager) {
            return 0;
        }
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            NetworkInfo wifiInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != wifiInfo) {
                NetworkInfo.State state = wifiInfo.getState();
                if (null != state) {
                    if (state == NetworkInfo.State.CONNECTED
                            || state == NetworkInfo.State.CONNECTING) {
                        return 2;
                    }
                }
            }

            // Reached only when Wi-Fi is neither connected nor connecting, so the mobile network
            // type decides the result.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            // Each group of telephony types shares one code: GPRS 3, EDGE 5, UMTS and EVDO 0/A 7,
            // CDMA, 1xRTT and iDEN 4, the HSPA family 9, EVDO B and eHRPD 6, LTE 10.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 9;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 10;
                default:
                    // 未知网络
                    return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Only the first non-null ABI is examined, the most preferred one on Lollipop and later. Any
     * name containing "arm" (for example "arm64-v8a") gives "arm", any containing "x86" (for
     * example "x86_64") gives "x86", and others are returned unchanged. With no usable entry the
     * result is "unKnow".
     */
    public static String getCpuArchitecture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] deviceInfo = Build.SUPPORTED_ABIS;
            for (String type : deviceInfo) {
                if (null != type) {
                    if (type.contains("arm")) {
                        return "arm";
                    } else if (type.contains("x86")){
                        return "x86";
                    } else {
                        return type;
                    }
                }
            }
        } else {
            String type = Build.CPU_ABI;
            if (null != type) {
                if (type.contains("arm")) {
                    return "arm";
                } else if (type.contains("x86")){
                    return "x86";
                } else {
                    return type;
                }
            }
        }
        return "unKnow";
    }

    /**
     * Looks up two optional tracker classes by name and calls a static onEvent(String, JSONObject)
     * on each. Each attempt is independent: a missing class or a failing call is silently skipped,
     * so the event may reach both, one or neither, and the page never learns which.
     */
    private void sendAnalyticsEvent(String eventCode, JSONObject properties) {

        try {
            Class tapDBClazz = Class.forName("com.tapdb.sdk.TapDB");
            Method onEventMethod = tapDBClazz.getMethod("onEvent", String.class, JSONObject.class);
            onEventMethod.invoke(null, eventCode, properties);
        } catch (Exception e) {
        }

        try {
            Class tyrantdbGameTrackerClazz = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTracker");
            Method onEventMethod = tyrantdbGameTrackerClazz.getMethod("onEvent", String.class, JSONObject.class);
            onEventMethod.invoke(null, eventCode, properties);
        } catch (Exception e) {
        }

    }

    /**
     * Applies each message code to the fragment's views on the handler's thread; it holds the
     * fragment weakly, so messages that arrive after the fragment is collected do nothing.
     */
    private static class HomeHandler extends Handler {

        private final WeakReference<HomeFragment> mFragmentWeRef;

        HomeHandler(HomeFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFragment fragment = mFragmentWeRef.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case HIDE_CLOSE:
                    fragment.closeButton.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_CLOSE:
                    fragment.closeButton.setVisibility(View.VISIBLE);
                    break;
                case HIDE_LOADING:
                    fragment.loading.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_LOADING:
                    fragment.loading.setVisibility(View.VISIBLE);
                    break;
                case HIDE_ERROR:
                    fragment.errorContainer.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_ERROR:
                    fragment.errorContainer.setVisibility(View.VISIBLE);
                    break;
                case BLANK:
                    // Replaces a failed page with an empty one so the error box is shown over a
                    // blank page.
                    fragment.webview.loadUrl("about:blank");
                    break;
                case REFRESH:
                    // Rebuilds the same home URL as onViewCreated, so a retry starts the page from
                    // the beginning rather than reloading whatever page was last shown.
                    fragment.webview.loadUrl(String.format("%s%s", HOME_PAGE_URL, getUrlExtra(fragment.appID, fragment.url)));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bridge from InvokeFuncService into the page. Each call is passed to the page's "invokeFunc"
     * handler, and the page's reply is cast to JSONObject and returned to the listener; if the
     * fragment is gone, the listener is never called.
     */
    private static class HomeFuncHandler implements InvokeFuncService.FuncHandler {

        private final WeakReference<HomeFragment> mFragmentWeRef;

        HomeFuncHandler(HomeFragment fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onInvoke(JSONObject func, final InvokeFuncService.OnFuncCallbackListener listener) {
            HomeFragment fragment = mFragmentWeRef.get();
            if (fragment == null) {
                return;
            }

            fragment.webview.callHandler("invokeFunc", func, new JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback() {
                @Override
                public void onResult(Object data) {
                    listener.onFuncCallback((JSONObject)data);
                }
            });
        }
    }

    /**
     * Compares only the scheme, host and port, ignoring case in the first two; the path and query
     * do not matter. For example, another path on the home host matches, while http on the same
     * host does not. Both ports are -1 when not given, so they still compare equal.
     */
    private static boolean isHomePageUrl(String pageUrl) {
        if (null == pageUrl) {
            return false;
        }
        Uri home = Uri.parse(HOME_PAGE_URL);
        Uri page = Uri.parse(pageUrl);
        return home.getScheme().equalsIgnoreCase(page.getScheme())
                && home.getHost().equalsIgnoreCase(page.getHost())
                && home.getPort() == page.getPort();
    }

    /**
     * Without a url, the path is just the app id. With one, for example appID "123" and url "u",
     * it becomes "123/entry-redirect?to=" followed by the URL-safe Base64 of the JSON text
     * {"uri":"u"}. If the JSON cannot be built, it returns "" and the bare home base is loaded.
     */
    private static String getUrlExtra(String appID, String url) {
        String returnValue = appID;
        if (null != url && url.length() != 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uri", url);
                returnValue = appID + "/entry-redirect?to=" + encodeToBase64(jsonObject.toString());

            } catch (JSONException e) {
                return "";
            }
        }
        return returnValue;
    }

    /**
     * Turns standard Base64 into a URL-safe form with no padding: "+" becomes "-", "/" becomes
     * "_", and "=" and the line breaks added by Base64.DEFAULT are removed. For example, "{}"
     * encodes to "e30=" and is returned as "e30".
     */
    private static String encodeToBase64(String str) {
        String ret = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
        ret = ret.replace("+", "-");
        ret = ret.replace("/", "_");
        ret = ret.replace("=", "");
        ret = ret.replace("\n", "");
        return ret;
    }
}
