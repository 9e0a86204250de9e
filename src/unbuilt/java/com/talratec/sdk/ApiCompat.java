/*
 * Static wrappers that each forward one call or constructor to an Android API added in a newer
 * platform level. None of them checks Build.VERSION, so the caller must confirm the device level
 * before calling.
 */
package com.talratec.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.InAppWebView;

/**
 * Declared final and holds only static methods, so it is used without an instance.
 */
public final class ApiCompat {
    /**
     * WebView renderer priority getters and setters exist from Android 8.0 (API 26).
     */
    public static int getRendererRequestedPriority(final InAppWebView webView) {
        return webView.getRendererRequestedPriority();
    }
    
    /**
     * JobWorkItem, which carries an Intent of work for JobScheduler, exists from API 26.
     */
    public static JobWorkItem newJobWorkItem(final Intent intent) {
        return new JobWorkItem(intent);
    }
    
    /**
     * NotificationChannel exists from API 26; importance takes the NotificationManager
     * IMPORTANCE_* values.
     */
    public static NotificationChannel newNotificationChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
    
    /**
     * getRendererRequestedPriority and getRendererPriorityWaivedWhenNotVisible read back the
     * values set here.
     */
    public static void setRendererPriorityPolicy(final InAppWebView webView, final int rendererRequestedPriority, final boolean waivedWhenNotVisible) {
        webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    }
    
    public static boolean getRendererPriorityWaivedWhenNotVisible(final InAppWebView webView) {
        return webView.getRendererPriorityWaivedWhenNotVisible();
    }
    
    /**
     * View scrollbar thumb and track drawable setters exist from Android 10 (API 29); these four
     * methods differ only in axis and part.
     */
    public static void setHorizontalScrollbarThumbDrawable(final InAppWebView webView, final Drawable drawable) {
        webView.setHorizontalScrollbarThumbDrawable(drawable);
    }
    
    public static void setHorizontalScrollbarTrackDrawable(final InAppWebView webView, final Drawable drawable) {
        webView.setHorizontalScrollbarTrackDrawable(drawable);
    }
    
    public static void setVerticalScrollbarThumbDrawable(final InAppWebView webView, final Drawable drawable) {
        webView.setVerticalScrollbarThumbDrawable(drawable);
    }
    
    public static void setVerticalScrollbarTrackDrawable(final InAppWebView webView, final Drawable drawable) {
        webView.setVerticalScrollbarTrackDrawable(drawable);
    }
    
    /**
     * Three-argument startForeground exists from Android 10. foregroundServiceType must be one of the
     * service types declared for the service in the manifest.
     */
    public static void startForeground(final TalraTecService service, final int id, final Notification notification, final int foregroundServiceType) {
        // The platform rejects an id of zero here, so the notification id must be nonzero.
        service.startForeground(id, notification, foregroundServiceType);
    }
}
