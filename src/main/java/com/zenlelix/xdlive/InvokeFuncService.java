package com.zenlelix.xdlive;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>description: responsible for invoke functions
 */
public enum InvokeFuncService {
    /**
     * Single shared instance, so every caller registers into and invokes through the same handler
     * list.
     */
    INSTANCE;

    /**
     * a list of func handlers, the handler will be called if {@link #invoke} to invoke its function.
     */
    private final List<FuncHandler> funcHandlers;

    InvokeFuncService() {
        funcHandlers = new ArrayList<>();
    }

    /**
     * add a new func handler
     */
    public void addFuncHandler(FuncHandler funcHandler) {
        // Duplicates are not rejected; a handler added twice runs twice per invoke, and each
        // remove drops only one copy.
        funcHandlers.add(funcHandler);
    }

    /**
     * remove a func handler;
     */
    public void removeHandler(FuncHandler funcHandler) {
        funcHandlers.remove(funcHandler);
    }

    /**
     * when you want to call a func, please use this. every handler in {@link #funcHandlers} receives the params,
     * and gives result by using the callback listener. if no handler is added, a "not ready" result is given.
     *
     * @param params           the params passed to func.
     * @param callbackListener the callback listener when the func has completed.
     */
    public void invoke(JSONObject params, OnFuncCallbackListener callbackListener) {
        // The listener is never called here, so a caller passing null params gets no result at
        // all.
        if (params == null) {
            Log.e(InvokeFuncService.class.getSimpleName(), "null params");
            return;
        }
        if (funcHandlers.size() > 0) {
            // Handlers run in the order they were added, all with the same params and listener, so
            // the listener may receive one result per handler.
            for (FuncHandler handler : funcHandlers) {
                handler.onInvoke(params, callbackListener);
            }
        } else {
            // A missing or non-numeric id is echoed back as 0.
            long id = params.optLong("id", 0L);
            JSONObject result = new JSONObject();
            try {
                result.put("id", id);
                result.put("status", -1);
                result.put("msg", "not ready");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackListener.onFuncCallback(result);
        }

    }

    /**
     * if you want to receive func invoked, please add this to {@link #addFuncHandler} , and if you no need
     * to receive func invoked any more, please use {@link #removeHandler}
     */
    public interface FuncHandler {
        /**
         * called if this handler need to receive this func. you must do the callback if you receive it
         *
         * @param requestData      the request data contains params and so on.
         * @param callbackListener the func invocation callback to received data when the onInvoke has completed.
         */
        void onInvoke(JSONObject requestData, OnFuncCallbackListener callbackListener);
    }

    public interface OnFuncCallbackListener {
        /**
         * callback to received data when the onInvoke has completed.
         *
         * @param result the func invocation result.
         */
        void onFuncCallback(JSONObject result);
    }
}
