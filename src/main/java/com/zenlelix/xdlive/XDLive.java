package com.zenlelix.xdlive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.xd.xdsdk.XDSDK;
import com.zenlelix.xdlive.view.HomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * XDLive class is be used for invoke Zenlelix Live
 *
 */
public class XDLive {

    /**
     * Only the four-argument openXDLive forwards an orientation. The other overloads leave the
     * fragment's own default.
     */
    public static final int XDLiveOrientationDefault = 0;//默认角度，即根据视频设定大小
    public static final int XDLiveOrientationPortrait = 1;//竖屏
    public static final int XDLiveOrientationLandscape = 2;//横屏

    /**
     * At most one live dialog is tracked. The field is cleared when that dialog reports closed or
     * when closeXDLive runs.
     */
    private static HomeFragment homeFragment;
    public static XDLiveCallback callback;

    /**
     * 设置回调
     */
    public static void setCallback(XDLiveCallback callback) {
        XDLive.callback = callback;
    }

    /**
     * 打开LiveUI
     *
     * @param context 上下文
     * @param appId   开发者后台为游戏生成的唯一标识
     */
    public static void openXDLive(Context context, String appId) {

        // Any dialog already showing, or still waiting to show, is dismissed before a new one is
        // created, so two never stack.
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        // When not logged in, the earlier dialog has still been dismissed above, but nothing new
        // opens.
        if (XDSDK.isLoggedIn()) {
            final HomeFragment fragment = new HomeFragment();
            homeFragment = fragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    // The outer callback is read when the event fires, so a setCallback after
                    // opening still receives it.
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    // Clearing the field lets the next open or close skip dismissing a dialog that
                    // is already gone. A later open's fragment stays tracked.
                    if (homeFragment == fragment) {
                        homeFragment = null;
                    }
                }
            });
            Bundle args = new Bundle();
            args.putString("app_id", appId);
            // The token is read once, at open time.
            args.putString("token", XDSDK.getAccessToken());
            homeFragment.setArguments(args);
            // The context must be an Activity, or this cast throws ClassCastException.
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        } else {
            Log.e(XDLive.class.getSimpleName(), "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * 打开LiveUI
     *
     * @param context     上下文
     * @param appId       开发者后台为游戏生成的唯一标识
     * @param orientation 视频显示的角度
     */
    public static void openXDLive(Context context, String appId, String url, int orientation) {

        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            final HomeFragment fragment = new HomeFragment();
            homeFragment = fragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == fragment) {
                        homeFragment = null;
                    }
                }
            });
            Bundle args = new Bundle();
            args.putString("app_id", appId);
            args.putString("token", XDSDK.getAccessToken());
            // A null or empty url is left out, so the fragment receives no "url" key at all.
            if (null != url && url.length() > 0) {
                args.putString("url", url);
            }
            homeFragment.setArguments(args);
            // Valid values are the XDLiveOrientation constants above.
            homeFragment.setXDLiveOrientation(orientation);
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        } else {
            Log.e(XDLive.class.getSimpleName(), "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * 打开LiveUI
     *
     * @param context 上下文
     * @param appId   开发者后台为游戏生成的唯一标识
     */
    public static void openXDLive(Context context, String appId, String url) {

        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
        }
        if (XDSDK.isLoggedIn()) {
            final HomeFragment fragment = new HomeFragment();
            homeFragment = fragment;
            homeFragment.setXDLiveCallBack(new XDLiveCallback() {
                @Override
                public void onXDLiveOpen() {
                    if (callback != null) {
                        callback.onXDLiveOpen();
                    }
                }

                @Override
                public void onXDLiveClosed() {
                    if (callback != null) {
                        callback.onXDLiveClosed();
                    }
                    if (homeFragment == fragment) {
                        homeFragment = null;
                    }
                }
            });
            Bundle args = new Bundle();
            args.putString("app_id", appId);
            args.putString("token", XDSDK.getAccessToken());
            if (null != url && url.length() > 0) {
                args.putString("url", url);
            }
            homeFragment.setArguments(args);
            homeFragment.show(((Activity) context).getFragmentManager(), "home");
        } else {
            Log.e(XDLive.class.getSimpleName(), "Zenlelix Live can not be used without xdsdk logged in");
        }
    }

    /**
     * 关闭LiveUI
     */
    public static void closeXDLive() {
        if (homeFragment != null) {
            homeFragment.dismissAllowingStateLoss();
            homeFragment = null;
        }
    }

    /**
     * invokes a func and passes its result to the listener.
     *
     * @param params   the params passed to func.
     * @param listener the call back result when invoke has completed.
     */
    public static void invokeFunc(JSONObject params, final FuncResultListener listener) {


        // If params is null the service returns without a result, so this listener is never
        // called.
        InvokeFuncService.INSTANCE.invoke(params, new InvokeFuncService.OnFuncCallbackListener() {
            @Override
            public void onFuncCallback(JSONObject result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * invokes a func with Json string params and passes its result to the listener as Json string.
     *
     * @param unity_callback_id this id is the request id from unity. the result for illegal params carries this id.
     * @param params            the params passed to func, should be Json string.
     * @param listener          the call back result when invoke has completed.
     */
    public static void invokeFun(String unity_callback_id, String params, final FunResultStringListener listener) {
        try {
            // A string that is not a JSON object lands in the catch below and is answered with an
            // "illegal params" result.
            JSONObject jsonObject = new JSONObject(params);
            InvokeFuncService.INSTANCE.invoke(jsonObject, new InvokeFuncService.OnFuncCallbackListener() {
                @Override
                public void onFuncCallback(JSONObject result) {
                    // A null result is passed on as an empty string, not as "null".
                    listener.onResult(result == null ? "" : result.toString());
                }
            });
        } catch (JSONException e) {
            JSONObject result = new JSONObject();
            try {
                // Only this error result carries unity_callback_id. On success the result JSON
                // comes entirely from the handler or from the service's "not ready" reply.
                result.put("unity_callback_id", unity_callback_id);
                result.put("status", -1);
                result.put("msg", "illegal params");
                // This call sits inside the try, so if building the error JSON fails, the listener
                // gets nothing.
                listener.onResult(result.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 回调结果
     */
    public interface FuncResultListener {
        void onResult(JSONObject result);
    }

    /**
     * unity 直接调用回调，json string
     */
    public interface FunResultStringListener {
        void onResult(String result);
    }

    /**
     * xdLive 打开关闭状态回调
     */
    public interface XDLiveCallback {

        void onXDLiveOpen();

        void onXDLiveClosed();

    }
}
