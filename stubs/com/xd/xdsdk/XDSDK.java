/*
 * Sign-in state comes only from a JVM system property, and an empty value counts as signed out.
 */
package com.xd.xdsdk;

/**
 * Stand-in for XD's account (sign-in) SDK, which no registry serves and which is not rebuilt here.
 * It holds only the members that XDLive calls. It is signed out unless the system property
 * {@code xdsdk.token} gives an access token; then it is signed in with that token.
 */
public class XDSDK {

    public static boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public static String getAccessToken() {
        String token = System.getProperty("xdsdk.token");
        return token == null || token.isEmpty() ? null : token;
    }

    public static String getSDKVersion() {
        return "stand-in";
    }
}
