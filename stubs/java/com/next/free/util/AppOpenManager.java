package com.next.free.util;

/**
 * Stand-in for the app-open ad manager over an ad network that is not rebuilt here: no app-open ad
 * is ever shown, so isShowingAd stays false.
 */
public class AppOpenManager {
    public static boolean isShowingAd = false;
}
