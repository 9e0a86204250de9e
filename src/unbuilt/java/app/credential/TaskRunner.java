/*
 * Runs one of many unrelated background jobs, chosen by the kind code given at construction, on
 * whatever thread or executor the runner is handed to. The three Object slots target, payload and
 * extra hold the inputs for that job, and run() casts each slot to the type its case expects. The
 * jobs include binder calls to remote services, banner and native view setup, ad query caching,
 * analytics event and property handling, HTTP response delivery, notification and Flutter engine
 * work, consent actions and message acknowledgement. Kinds 14, 21 and 27 hand off to private
 * helpers, and every kind outside 0 to 28 falls into the messaging default branch.
 */
package app.credential;

import adcore.AdsRuntime;
import adevents.AdEventSource;
import adquery.ActionTask;
import adquery.BannerQueryTask;
import adquery.CachedQuery;
import adquery.QueryCache;
import adquery.QueryCallback;
import adrequest.AdType;
import adrequest.BannerRequest;
import adrequest.RequestBuilder;

import ads.bridge.AdSourceStatusRelay;
import ads.bridge.BannerController;
import ads.bridge.BannerListener;
import ads.log.AdLogger;
import ads.revenue.RevenueListener;
import ads.util.AppState;
import ads.util.ShowConfigHelper;

import analytics.AppInfo;
import analytics.ConditionalEntry;
import analytics.ConfigStore;
import analytics.ConsentType;
import analytics.EventNameMapper;
import analytics.EventParams;
import analytics.EventParcel;
import analytics.EventState;
import analytics.JobServiceHost;
import analytics.MeasurementEngine;
import analytics.MeasurementLog;
import analytics.MeasurementServiceApi;
import analytics.MeasurementUtils;
import analytics.ResultRunnable;
import analytics.ServiceClient;
import analytics.UploadStatus;
import analytics.UserProperty;

import app.adplugin.SdkHandler;
import app.nativead.NativeViewInfo;
import app.nativeview.ViewHost;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import async.LatchCompletion;
import async.PendingTask;

import callbacks.MultiCallback;

import channel.MethodResult;
import channel.ReplyCallback;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.internal.ads.Ec;
import com.google.android.gms.internal.ads.In;
import com.google.android.gms.internal.ads.Tg;
import com.google.android.gms.internal.consent_sdk.F;
import com.google.android.gms.internal.measurement.O1;
import com.google.android.gms.internal.measurement.P_2;
import com.google.android.gms.internal.measurement.Q0;
import com.google.android.gms.measurement.internal.zzig;
import com.secmtp.sdk.banner.api.ATBannerView;
import com.secmtp.sdk.core.api.ATAdRequest;

import common.CacheStore;
import common.CallbackRunnable;

import consent.ConsentResult;

import data.DataPayload;

import dispatch.DispatchRunnable;

import engine.EngineEntry;
import engine.EngineRegistry;

import host.ConsentParams;
import host.HostBridge;
import host.HostCallback;

import http.HttpRequest;

import injector.EngineInjector;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import jobs.JobTask;

import keys.KeyBuilder;

import loader.EngineLoader;

import me.carda.awesome_notifications.DartBackgroundExecutor;
import me.carda.awesome_notifications.core.exceptions.AwesomeNotificationsException;
import me.carda.awesome_notifications.core.exceptions.ExceptionFactory;
import me.carda.awesome_notifications.core.logs.Logger;
import me.carda.awesome_notifications.core.threads.NotificationThread;

import messaging.IncomingMessage;
import messaging.MessageRequest;
import messaging.MessagingExecutors;
import messaging.MessengerClient;

import net.FailureListener;
import net.RequestError;
import net.SuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

import parcel.ParcelHelper;

import querygen.QueryGenerator;

import remote.HpoaService;
import remote.HpoaServiceProxy;
import remote.HsdpService;
import remote.HsdpServiceProxy;
import remote.PrewarmEntry;

import response.HttpResult;

import results.Results;

import tasks.ResultCallable;
import tasks.ResultConsumer;

import viewanim.AnimationSource;
import viewanim.ViewAnimationHelper;

public final class TaskRunner implements Runnable {
    /**
     * Third input slot, whose meaning depends on kind: for example the completion Runnable in kind
     * 14, the ServiceClient in kind 21, the handler array in kind 27 and the CountDownLatch in the
     * default branch. The slot is public and not final, so a caller may fill it after
     * construction.
     */
    public Object extra;
    // Selects which task run() performs.
    public final int kind;

    /**
     * Second input slot: for example the HttpResult for kind 14, the AppInfo passed to the service
     * in kind 21 and the raw argument string in kind 27.
     */
    public Object payload;

    /**
     * Primary input slot: for example the HttpRequest for kind 14, the AtomicReference that
     * receives the id in kind 21 and the action name in kind 27.
     */
    public Object target;

    /**
     * Leaves all three slots null, so the caller has to assign every slot the chosen kind reads
     * before run() is called, because the cases use them without null checks.
     */
    public TaskRunner(int kind) {
        this.kind = kind;
    }

    /**
     * Routes an HttpResult to exactly one listener: the success listener when result.error is
     * null, otherwise the error listener. It then marks or finishes the request and last runs the
     * optional completion Runnable, so that callback always comes after listener delivery and
     * request bookkeeping.
     */
    private void deliverResponse() {
        synchronized(((HttpRequest)this.target).lock) {
        }
        HttpResult result = (HttpResult)this.payload;
        RequestError error = result.error;
        // A null error means success, and result.result is then cast to JSONObject, so a result of
        // any other type throws ClassCastException before either listener is reached.
        if (error == null) {
            HttpRequest r = (HttpRequest)this.target;
            JSONObject response = (JSONObject)result.result;
            SuccessListener k;
            // The listener reference is copied while the lock is held and called after the lock is
            // released, so a user callback never runs while the request's lock is held.
            synchronized(r.listenerLock) {
                k = r.listener;
            }
            if (k != null) k.onResponse(response);
        } else {
            HttpRequest r = (HttpRequest)this.target;
            FailureListener errorListener;
            synchronized(r.lock) {
                errorListener = r.errorListener;
            }
            if (errorListener != null) errorListener.onErrorResponse(error);
        }

        // An intermediate result only adds the "intermediate-response" marker, so the request is
        // finished with "done" only when a result that is not intermediate passes through here.
        if (((HttpResult)this.payload).intermediate) {
            ((HttpRequest)this.target).addMarker("intermediate-response");
        } else {
            ((HttpRequest)this.target).finish("done");
        }

        // The completion callback is optional, and a null extra is skipped.
        Runnable done = (Runnable)this.extra;
        if (done != null) done.run();

    }

    /**
     * The whole body runs while holding the AtomicReference's monitor, which is what makes the
     * notify in the finally block legal, since Object.notify needs the caller to own the monitor.
     * Every exit, including the early returns, passes through that finally block and wakes the
     * waiter. The waiter then finds the fetched id, null after a consent refusal, or the old value
     * when the service was missing or the remote call failed.
     */
    private void fetchAppInstanceId() {
        AtomicReference instanceIdRef = (AtomicReference)this.target;
        synchronized(instanceIdRef) {
            try {
                // When analytics storage consent is not granted, no remote call is made, the id
                // cached in identity and prefs is cleared, and the reference is set to null.
                if (((ServiceClient)this.extra).prefs().consentSettings().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                    MeasurementServiceApi service = ((ServiceClient)this.extra).service;
                    // With no bound service the reference keeps whatever value it held before, and
                    // the waiter is still notified.
                    if (service == null) {
                        ((ServiceClient)this.extra).logger().errorLog.log("Failed to get app instance id");
                        return;
                    }

                    // The answer is stored before it is checked, so a null reply from the service
                    // also overwrites the reference.
                    instanceIdRef.set(service.getAppInstanceId((AppInfo)this.payload));
                    String instanceId = (String)instanceIdRef.get();
                    // Only a non-null id is copied into identity and the stored prefs value, so a
                    // null reply leaves any previously stored id in place.
                    if (instanceId != null) {
                        ((ServiceClient)this.extra).identity().setAppInstanceId(instanceId);
                        ((ServiceClient)this.extra).prefs().storedInstanceId.set(instanceId);
                    }

                    ((ServiceClient)this.extra).resetIdleTimer();
                    return;
                }
                ((ServiceClient)this.extra).logger().infoLog.log("Analytics storage consent denied; will not get app instance id");
                ((ServiceClient)this.extra).identity().setAppInstanceId((String)null);
                ((ServiceClient)this.extra).prefs().storedInstanceId.set((String)null);
                instanceIdRef.set((Object)null);
            } catch (RemoteException e) {
                ((ServiceClient)this.extra).logger().errorLog.logValue(e, "Failed to get app instance id");
            } finally {
                // Wakes the thread waiting on the reference.
                instanceIdRef.notify();
            }
        }
    }

    /**
     * Parses the argument JSON, logs the action, and then offers it to each handler in array
     * order. Each handler's task is submitted to the executor returned by that handler's h(), and
     * the calling thread blocks on the FutureTask until it completes. The method returns after the
     * first handler that answers true, or after the last handler.
     */
    private void runAction() {
        final String actionName = (String)this.target;
        if (!TextUtils.isEmpty((CharSequence)actionName)) {
            final String args = (String)this.payload;
            // The lowercased name is what gets logged and passed to every handler, so an action
            // sent as "Close" reaches the handlers as "close".
            final String action = actionName.toLowerCase();
            StringBuilder message;
            JSONObject argsJson;
            // A null or empty argument string becomes an empty JSONObject, while a malformed
            // string is logged and abandons the action before any handler is consulted.
            if (TextUtils.isEmpty((CharSequence)args)) {
                argsJson = new JSONObject();
            } else {
                try {
                    argsJson = new JSONObject(args);
                } catch (JSONException e) {
                    message = new StringBuilder("Action[");
                    message.append(action);
                    message.append("]: failed to parse args: ");
                    message.append(args);
                    Log.d("UserMessagingPlatform", message.toString());
                    return;
                }
            }

            // The extra slot must hold a non-null array, and an empty array means the action is
            // logged but nothing handles it.
            final F[] handlers = (F[])this.extra;
            message = new StringBuilder("Action[");
            message.append(action);
            message.append("]: ");
            message.append(argsJson.toString());
            Log.d("UserMessagingPlatform", message.toString());

            int index = 0;
            Boolean handled;
            // Stops at the first handler that reports the action as handled.
            while(true) {
                if (index >= handlers.length) {
                    return;
                }

                F handler = handlers[index];
                // ActionTask kind 9 wraps the handler, the action and its arguments, and the
                // FutureTask lets the result come back as a Boolean through get().
                FutureTask task = new FutureTask(new ActionTask(9, handler, action, argsJson));
                handler.h().execute(task);

                try {
                    // get() blocks until the handler's executor has run the task, so the handlers
                    // are consulted strictly one after another and never in parallel.
                    handled = (Boolean)task.get();
                    if (handled) {
                        break;
                    }
                } catch (ExecutionException e) {
                    StringBuilder failure = new StringBuilder("Failed to run Action[");
                    failure.append(action);
                    failure.append("]: ");
                    Log.d("UserMessagingPlatform", failure.toString(), e.getCause());
                } catch (InterruptedException e) {
                    StringBuilder interrupted = new StringBuilder("Thread interrupted for Action[");
                    interrupted.append(action);
                    interrupted.append("]: ");
                    Log.d("UserMessagingPlatform", interrupted.toString(), e);
                }

                ++index;
            }

        } else {
            Log.d("UserMessagingPlatform", "Error on action: empty action name");
        }
    }

    /**
     * Each case casts the slots to its own expected types, and a mismatch throws
     * ClassCastException out of run(). A kind value not matched by any case, such as 29 or -1,
     * runs the default messaging branch.
     */
    public final void run() {
        switch(this.kind) {
            case 0:
                // Kind 0 sends a start-session transaction to the bound service. The parcel
                // carries the int 1 as the usual AIDL non-null marker for the Bundle, then the
                // bundle itself, then the callback binder, under transaction code 1. The receiving
                // side reads these fields in this order, so the write order must not change.
                Bundle sessionArgs = (Bundle)this.payload;
                HpoaClient hpoaClient = (HpoaClient)this.target;
                SessionCallback sessionCallback = (SessionCallback)this.extra;

                try {
                    ServiceBinding binding = hpoaClient.binding;
                    // A null binding throws NullPointerException, which the RemoteException
                    // handler does not catch, so it leaves run(). A null service, by contrast,
                    // silently skips the call.
                    if (binding == null) {
                        throw new NullPointerException();
                    }
                    HpoaService hpoaService = (HpoaService)binding.service;
                    if (hpoaService != null) {
                        HpoaServiceProxy hpoaProxy = (HpoaServiceProxy)hpoaService;
                        Parcel p = hpoaProxy.obtainData();
                        int parcelFlag = ParcelHelper.flag;
                        p.writeInt(1);
                        sessionArgs.writeToParcel(p, 0);
                        p.writeStrongBinder(sessionCallback);
                        hpoaProxy.transactOneway(p, 1);
                    }
                } catch (RemoteException e) {
                    Log.e("HpoaClientImpl", "Failed to call hpoaService.startSession", e);
                }
                break;
            case 1:
                // Kind 1 builds one PrewarmEntry per target, each keyed by KeyBuilder from its
                // name, options and version. It writes the package name, the typed list and a
                // PrewarmCallback that holds the client and the cache store, then sends one
                // transaction with code 1. An empty target list still sends a transaction with an
                // empty list.
                HsdpClient hsdpClient = (HsdpClient)this.target;
                ArrayList<PrewarmTarget> targets = (ArrayList<PrewarmTarget>)this.payload;
                CacheStore cs = (CacheStore)this.extra;

                try {
                    HsdpService hsdpService = (HsdpService)hsdpClient.binding.service;
                    if (hsdpService != null) {
                        String pkg = hsdpClient.context.getPackageName();
                        ArrayList list = new ArrayList();

                        for (PrewarmTarget prewarmTarget : targets) {
                            String name = prewarmTarget.name;
                            String version = prewarmTarget.version;
                            IBinder binder = prewarmTarget.binder;
                            list.add(new PrewarmEntry(name, KeyBuilder.build(name, prewarmTarget.options, version).toString(), binder));
                        }

                        PrewarmCallback prewarmCallback = new PrewarmCallback(hsdpClient, cs);
                        HsdpServiceProxy hsdpProxy = (HsdpServiceProxy)hsdpService;
                        Parcel arg = hsdpProxy.obtainData();
                        arg.writeString(pkg);
                        arg.writeTypedList(list);
                        int prewarmFlag = ParcelHelper.flag;
                        arg.writeStrongBinder(prewarmCallback);
                        hsdpProxy.transactOneway(arg, 1);
                    }
                } catch (DeadObjectException e) {
                    Log.e("HsdpClientImpl", "hsdpService is dead", e);
                } catch (RemoteException e) {
                    Log.e("HsdpClientImpl", "Failed to call hsdpService.prewarm", e);
                }
                break;
            case 2:
                // Kind 2 forwards the event name and parameter map to the source's listener, and a
                // null listener drops the event without any log.
                AdEventSource adEventSource = (AdEventSource)this.target;
                String adEvent = (String)this.payload;
                HashMap adParams = (HashMap)this.extra;

                Ec adListener = (Tg)adEventSource.listener;
                if (adListener != null) {
                    adListener.d(adEvent, adParams);
                }
                break;
            case 3:
                // Kind 3 creates the banner view on first use and then sizes and loads it.
                // AppState.currentActivity takes priority, and when it is null the activity
                // already stored on the controller is kept. If neither exists, the view is never
                // created and the load is skipped with a warning.
                String pid = (String)this.target;
                java.util.Map<String,java.lang.Object> localExtra = (java.util.Map<String,java.lang.Object>)this.payload;
                BannerController banner = (BannerController)this.extra;
                Activity bannerAct = AppState.currentActivity;
                if (bannerAct != null) banner.activity = bannerAct;
                // The view, its placement id and its listeners are set up only once, so a later
                // call with a different pid keeps the first placement and uses the new pid only in
                // log lines.
                if (banner.bannerView == null) {
                    if (bannerAct != null) banner.activity = bannerAct;
                    banner.placementId = pid;
                    if (banner.activity == null) {
                        AdLogger.warn("initBanner: activity null, placementId=", pid);
                    }
                    else {
                        Activity actFinal = banner.activity;
                        banner.bannerView = new ATBannerView(actFinal);
                        banner.bannerView.setPlacementId(banner.placementId);
                        try {
                            // Failures while attaching the revenue listener are swallowed, so the
                            // ad and status listeners below are still installed.
                            RevenueListener revenueListener = new RevenueListener(pid, 0);
                            banner.bannerView.setAdRevenueListener(revenueListener);
                        } catch(Throwable ignored){}

                        banner.bannerView.setBannerAdListener(new BannerListener(banner));
                        AdSourceStatusRelay statusRelay = new AdSourceStatusRelay(0, banner);
                        banner.bannerView.setAdSourceStatusListener(statusRelay);
                        banner.bannerView.setAdMultipleLoadedListener(new MultiCallback(10, banner));
                    }
                }
                if (banner.bannerView == null) {
                    AdLogger.warn("loadBanner: mBannerView null after init, placementId=", pid);
                }
                else {
                int finalWidth = 0;
                int finalHeight = 0;
                // On the first load, when the view has no layout params, new FrameLayout params
                // are built from the width and height in the "size" map, converted by
                // AppState.dpToPx. The pixel values are also written back into localExtra as
                // key_width and key_height, so they travel with setLocalExtra. A missing "size"
                // entry or an unparsable number is printed and leaves the view unsized.
                if (banner.bannerView != null && banner.bannerView.getLayoutParams() == null) {
                    if(localExtra!=null) {
                        try {
                            Map size = (Map) localExtra.get("size");
                            finalWidth = AppState.dpToPx(banner.activity, Double.parseDouble(size.get("width").toString()));
                            finalHeight = AppState.dpToPx(banner.activity, Double.parseDouble(size.get("height").toString()));


                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
                            banner.bannerView.setLayoutParams(layoutParams);
                            AppState.log("loadBanner: " + banner.placementId + ", width: " + finalWidth + ", height: " + finalHeight);
                            localExtra.put("key_width", finalWidth);
                            localExtra.put("key_height", finalHeight);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
                else if(localExtra!=null) {
                    try {
                        Map size = (Map) localExtra.get("size");
                        finalWidth = AppState.dpToPx(banner.activity, Double.parseDouble(size.get("width").toString()));
                        finalHeight = AppState.dpToPx(banner.activity, Double.parseDouble(size.get("height").toString()));

                        int loadWidth = finalWidth;
                        int loadHeight = finalHeight;

                        // Later loads change the width and height fields of the existing params in
                        // place instead of replacing the params object.
                        banner.bannerView.getLayoutParams().width = finalWidth;
                        banner.bannerView.getLayoutParams().height = finalHeight;
                        AppState.log("loadBanner: " + banner.placementId + ", width: " + loadWidth + ", height: " + loadHeight);
                        localExtra.put("key_width", loadWidth);
                        localExtra.put("key_height", loadHeight);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                if(localExtra!=null) {
                    // 自适应宽度
                    try {
                        // adaptive_width is replaced in the map by its pixel value, and a parse
                        // failure leaves the original entry unchanged.
                        Object adaptive_width = localExtra.get("adaptive_width");
                        if (adaptive_width != null) {
                            int adaptiveWidth = AppState.dpToPx(banner.activity, Double.parseDouble(adaptive_width.toString()));
                            AppState.log("loadBanner: " + banner.placementId + ", adaptiveWidth: " + adaptiveWidth);
                            localExtra.put("adaptive_width", adaptiveWidth);
                        }
                    } catch (Throwable ignored) {
                    }

                    // 自适应方向
                    try {
                        Object adaptive_orientation = localExtra.get("adaptive_orientation");
                        if (adaptive_orientation != null) {
                            // An orientation code, not a size, so it is passed on unscaled.
                            int adaptiveOrientation = Integer.parseInt(adaptive_orientation.toString());
                            AppState.log("loadBanner: " + banner.placementId + ", adaptiveOrientation: " + adaptiveOrientation);
                            localExtra.put("adaptive_orientation", adaptiveOrientation);
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                // ShowConfigHelper builds the request from localExtra, and the "atAdRequest" entry
                // is then removed so it is not handed on through setLocalExtra. Any failure leaves
                // adRequest null, which selects the plain loadAd() call.
                ATAdRequest adRequest=null;
                try {
                    adRequest = ShowConfigHelper.toAdRequest(localExtra);
                    if(localExtra!=null && localExtra.containsKey("atAdRequest")){
                        localExtra.remove("atAdRequest");
                    }

                } catch(Throwable ignored){}
                // localExtra may still be null here and is passed on as it is.
                banner.bannerView.setLocalExtra(localExtra);
                if(adRequest!=null) {
                    banner.bannerView.loadAd(adRequest);
                }
                else {
                    banner.bannerView.loadAd();
                }
                }
                break;
            case 4:
                // Kind 4 detaches the view host from any current parent first, because Android
                // throws IllegalStateException when a view that already has a parent is added
                // again. It is then added to the activity's content with the size and left/top
                // margins taken from rootView. When rootView is null the host stays detached.
                NativeViewInfo hfinal = (NativeViewInfo)this.payload;
                ViewHost vhostfFinal = (ViewHost)this.target;
                try {
                    final ViewGroup constParent = (ViewGroup)vhostfFinal.getParent();
                    if (constParent != null) {
                        constParent.removeView((View)vhostfFinal);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FrameLayout.LayoutParams lytparam = null;
                if (hfinal.rootView != null) {
                    lytparam = new FrameLayout.LayoutParams(hfinal.rootView.width, hfinal.rootView.height);
                    lytparam.leftMargin = hfinal.rootView.left;
                    lytparam.topMargin = hfinal.rootView.top;
                    AppState.log("Add native view to content start....");
                    ((Activity) this.extra).addContentView(((View) vhostfFinal), lytparam);
                    AppState.log("Add native view to content end....");
                }
                else AppState.log("pViewInfo.rootView is null");
                break;
            case 5:
                // Kind 5 runs the callable on the current thread and posts the outcome to the
                // Handler as DispatchRunnable kind 13. Any exception is swallowed and leaves obj
                // null, so the consumer cannot tell a failure from a genuine null result.
                Object obj = null;

                try {
                    obj = (Object)((ResultCallable)this.target).call();
                } catch (Exception e) {
                }

                ResultConsumer consumer = (ResultConsumer)this.payload;
                ((Handler)this.extra).post(new DispatchRunnable(consumer, 13, obj));
                break;
            case 6:
                // prepare is called before start, so whatever it sets on the view is already in
                // place when the animator begins.
                ViewAnimationHelper.prepare((View)this.target, (O1) this.payload);
                ((ValueAnimator)this.extra).start();
                break;
            case 7:
                // Kind 7 records in the extras whether the cookie manager accepts third-party
                // cookies for the task's WebView, defaulting to false when there is no cookie
                // manager. It then registers the extras for AdMobAdapter on a RequestBuilder and
                // generates a banner query that reports to the callback.
                BannerQueryTask queryTask = (BannerQueryTask)this.target;
                Bundle extras = (Bundle)this.payload;
                QueryCallback queryCallback = (QueryCallback)this.extra;
                Context queryContext = queryTask.context;

                SdkHandler handler = AdsRuntime.instance.sdkHandler;
                int bool2 = 0;

                Boolean accept = null;
                CookieManager handlerCm = handler.getCookieManager();
                if(handlerCm != null){
                    accept = handlerCm.acceptThirdPartyCookies(queryTask.webView);
                }
                if(accept!=null) bool2 = accept ? 1 : 0;
                extras.putBoolean("accept_3p_cookie", bool2!=0);

                AdType adType = AdType.BANNER;
                RequestBuilder requestBuilder = (RequestBuilder) new RequestBuilder(4).addExtras(extras, AdMobAdapter.class);
                QueryGenerator.generate(queryContext, adType, new BannerRequest(requestBuilder), queryCallback);
                break;
            case 8:
                // Kind 8 serves the banner query cache. The cache key is a Boolean for third-party
                // cookie acceptance, so there are at most two entries, and a source that is not a
                // WebView always uses the key false.
                QueryCache queryCache = (QueryCache) this.target;
                Object source = (Object)this.payload;
                Pair pendingPair = (Pair) this.extra;
                int acceptsCookies = 0;
                if (source instanceof WebView) {
                    Context cacheContext = queryCache.context;
                    CookieManager cookieManager = AdsRuntime.instance.sdkHandler.getCookieManager();
                    if (cookieManager != null) {
                        acceptsCookies = cookieManager.acceptThirdPartyCookies((WebView) source) ? 1 : 0;
                    }

                }
                HashMap cached = queryCache.cachedQueries;
                Boolean cookieKey = acceptsCookies != 0;
                CachedQuery cachedQuery = (CachedQuery)cached.get(cookieKey);
                if (cachedQuery != null) {
                    boolean valid = false;
                    AdsRuntime.instance.clock.getClass();
                    // The comparison is strict, so an entry with expiresAt equal to the current
                    // time counts as expired. For example, an entry expiring 1000 ms from now is
                    // delivered at once, while an expired one leaves the pair queued. Expired
                    // entries are not removed here.
                    if (cachedQuery.expiresAt > System.currentTimeMillis()) {
                        valid = true;
                    }

                    if (valid) {
                        queryCache.deliver(cachedQuery, pendingPair, true);
                        break;
                    }
                }

                HashMap pending = queryCache.pendingCallbacks;
                // Waiters for a key are queued in a list that is created when the first waiter
                // arrives.
                List iList = (List)pending.get(cookieKey);
                if (iList == null) {
                    iList = new ArrayList();
                    pending.put(cookieKey, (List) iList);
                }

                ((List)iList).add(pendingPair);
                break;
            case 9:
                String action = (String)this.payload;
                Pair[] params = (Pair[])this.extra;
                In in = (In)this.target;
                // Kind 9 copies in.a into a new map, so the original map is not changed. The
                // emptiness checks also keep null keys and values out, which ConcurrentHashMap
                // would reject with NullPointerException. Pairs are applied after the action, so
                // later entries win: action "click" with a pair ("action","x") ends as action=x.
                ConcurrentHashMap map = new ConcurrentHashMap(in.a);
                if (!TextUtils.isEmpty((CharSequence)"action")) {
                    String key = "action";
                    if (!TextUtils.isEmpty((CharSequence)action)) {
                        map.put(key, action);
                    }
                }

                for(int index = 0; index < params.length; ++index) {
                    Pair pair = params[index];
                    String k = (String)pair.first;
                    String v = (String)pair.second;
                    if (!TextUtils.isEmpty((CharSequence)k) && !TextUtils.isEmpty((CharSequence)v)) {
                        map.put(k, v);
                    }
                }
                in.b(map);
                break;
            case 10:
                // The registration happens while holding the registry's static lock, and the
                // Flutter result is answered with success(null) only after the lock is released.
                synchronized(EngineRegistry.LOCK) {
                    EngineRegistry.register((EngineRegistry)this.extra, (EngineEntry)this.target);
                }

                ((MethodResult)this.payload).success((Object)null);
                break;
            case 11:
                // Kinds 11 to 13 pass their three slots unchanged to the matching HostBridge
                // static method.
                HostBridge.runTask((HostBridge)this.target, (MultiCallback)this.payload, (HostCallback)this.extra);
                break;
            case 12:
                HostBridge.runData((HostBridge)this.target, (DataPayload)this.payload, (ReplyCallback)this.extra);
                break;
            case 13:
                HostBridge.runRequest((HostBridge)this.target, (HostRequest)this.payload, (ReplyCallback)this.extra);
                break;
            case 14:
                this.deliverResponse();
                break;
            case 15:
                zzig.zza((zzig)this.target, (AppInfo)this.payload, (UploadStatus)this.extra);
                break;
            case 16:
                AppInfo entryApp = (AppInfo)this.payload;
                zzig entryHost = (zzig)this.extra;
                entryHost.c.checkOnWorker();
                ConditionalEntry entry = (ConditionalEntry)this.target;
                // A null property value removes the conditional entry for the app, and any other
                // value saves it.
                if (entry.property.getValue() == null) {
                    entryHost.c.removeConditional(entry, entryApp);
                } else {
                    entryHost.c.saveConditional(entry, entryApp);
                }
                break;
            case 17:
                // Kind 17 first renames "_cmp" events whose "_cis" is "referrer broadcast" or
                // "referrer API" to "_cmpx", keeping their params, origin and timestamp, and logs
                // them as filtered. If the app key has an EES config whose m() is not 0 and a
                // runner is cached, the event is evaluated before it is passed to o1. Otherwise
                // the event is passed to o1 unchanged.
                zzig eventHost = (zzig)this.extra;
                MeasurementEngine engine = eventHost.c;
                EventParcel event = (EventParcel)this.target;
                String eventName = event.name;
                EventParams cmpParams = event.params;
                if ("_cmp".equals(eventName) && cmpParams != null) {
                    // An empty bundle cannot hold "_cis", so it skips the lookup.
                    if (cmpParams.bundle.size() != 0) {
                        String cis = cmpParams.bundle.getString("_cis");
                        if ("referrer broadcast".equals(cis) || "referrer API".equals(cis)) {
                            engine.logger().noticeLog.logValue(event.toString(), "Event has been filtered ");
                            event = new EventParcel("_cmpx", event.params, event.origin, event.timestamp);
                        }
                    }
                }

                String currentName = event.name;
                AppInfo eventApp = (AppInfo)this.payload;
                ConfigStore configStore = engine.configStore;
                MeasurementUtils utils = engine.utils;
                MeasurementEngine.ensureInitialized(configStore);
                String appKey = eventApp.appKey;
                if (!TextUtils.isEmpty(appKey)) {
                    Q0 eesConfig = (Q0)configStore.eesConfigs.get(appKey);
                    if (eesConfig != null && eesConfig.m() != 0) {
                        engine.logger().verboseLog.logValue(appKey, "EES config found for");
                        com.google.android.gms.internal.measurement.u_2 eesRunner = null;
                        ConfigStore eesStore = engine.configStore;
                        MeasurementEngine.ensureInitialized(eesStore);
                        if (!TextUtils.isEmpty(appKey)) {
                            eesRunner = (com.google.android.gms.internal.measurement.u_2)eesStore.eesCache.lookup(appKey);
                        }
                        // When a config exists but no runner is cached for the key, the event goes
                        // to o1 unchanged.
                        if (eesRunner == null) {
                            engine.logger().verboseLog.logValue(appKey, "EES not loaded for");
                            eventHost.o1(event, eventApp);
                            break;
                        }
                        boolean applied;
                        try {
                            MeasurementEngine.ensureInitialized(utils);
                            // The event name is mapped through EventNameMapper before evaluation,
                            // and the original name is used when there is no mapping. A thrown H_2
                            // is logged with the appId and event name and counts as not applied.
                            HashMap bundleMap = MeasurementUtils.toMap(true, event.params.toBundle());
                            String mappedName = EventNameMapper.map(currentName, EventNameMapper.FROM_NAMES, EventNameMapper.TO_NAMES);
                            String resolvedName = mappedName == null ? currentName : mappedName;
                            applied = eesRunner.b(new com.google.android.gms.internal.measurement.c_2(resolvedName, event.timestamp, bundleMap));
                        } catch (com.google.android.gms.internal.measurement.H_2 e) {
                            engine.logger().errorLog.logValues(eventApp.appId, currentName, "EES error. appId, eventName");
                            applied = false;
                        }
                        if (!applied) {
                            engine.logger().verboseLog.logValue(currentName, "EES was not applied to event");
                            eventHost.o1(event, eventApp);
                            break;
                        }
                        // If the runner's current event differs from the original, the edited
                        // version is converted back and passed instead. Each event the runner
                        // created is then passed after it, in list order. Every EES path ends in
                        // break, so the event is never passed a second time at the bottom of the
                        // case.
                        EventState state = eesRunner.c;
                        if (!((com.google.android.gms.internal.measurement.c_2)state.current)
                                .equals((com.google.android.gms.internal.measurement.c_2)state.original)) {
                            engine.logger().verboseLog.logValue(currentName, "EES edited event");
                            MeasurementEngine.ensureInitialized(utils);
                            eventHost.o1(MeasurementUtils.toEventParcel((com.google.android.gms.internal.measurement.c_2)eesRunner.c.current), eventApp);
                        } else eventHost.o1(event, eventApp);
                        if (!((ArrayList)eesRunner.c.created).isEmpty()){
                            Iterator createdEvents = ((ArrayList)eesRunner.c.created).iterator();
                            while(createdEvents.hasNext()) {
                                    com.google.android.gms.internal.measurement.c_2 created = (com.google.android.gms.internal.measurement.c_2) createdEvents.next();
                                    engine.logger().verboseLog.logValue(created.a, "EES logging created event");
                                    MeasurementEngine.ensureInitialized(utils);
                                    eventHost.o1(MeasurementUtils.toEventParcel(created), eventApp);
                            }
                        }
                        break;
                    }
                }

                // Reached when the app key is empty, there is no config, or the config's m() is 0.
                eventHost.o1(event, eventApp);
                break;
            case 18:
                ((zzig)this.extra).c.checkOnWorker();
                ((zzig)this.extra).c.logEventForApp((EventParcel)this.target, (String)this.payload);
                break;
            case 19:
                AppInfo propertyApp = (AppInfo)this.payload;
                zzig propertyHost = (zzig)this.extra;
                propertyHost.c.checkOnWorker();
                UserProperty userProperty = (UserProperty)this.target;
                // Kind 19 removes the user property by name when its value is null, and otherwise
                // sets it for the app.
                if (userProperty.getValue() == null) {
                    propertyHost.c.removeUserProperty(userProperty.name, propertyApp);
                } else {
                    propertyHost.c.setUserProperty(userProperty, propertyApp);
                }
                break;
            case 20:
                ServiceClient client = (ServiceClient)this.target;
                AppInfo uploadApp = (AppInfo)this.payload;
                UploadStatus uploadStatus = (UploadStatus)this.extra;
                // Kind 20 discards the upload status with a log when no service is bound. It
                // resets the idle timer only after a successful remote call, and logs a
                // RemoteException together with the batch rowId.
                MeasurementServiceApi uploadService = client.service;
                if (uploadService == null) client.logger().errorLog.log("[sgtm] Discarding data. Failed to update batch upload status.");
                else try {
                    uploadService.updateUploadStatus(uploadApp, uploadStatus);
                    client.resetIdleTimer();
                } catch (RemoteException e) {
                    client.logger().errorLog.logValues(uploadStatus.rowId, e, "[sgtm] Failed to update batch upload status, rowId, exception");
                }
                break;
            case 21:
                this.fetchAppInstanceId();
                break;
            case 22:
                AppInfo idApp = (AppInfo)this.target;
                P_2 idResult = (P_2)this.payload;
                ServiceClient idClient = (ServiceClient)this.extra;
                // Kind 22 follows the same consent and service checks as fetchAppInstanceId, but
                // returns the id through results().returnString instead of notifying a reference.
                // instanceId stays null when consent is denied, no service is bound or the remote
                // call fails.
                String instanceId = null;

                try {
                    if (idClient.prefs().consentSettings().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                        MeasurementServiceApi idService = idClient.service;
                        if (idService == null) {
                            idClient.logger().errorLog.log("Failed to get app instance id");
                        } else {
                            instanceId = idService.getAppInstanceId(idApp);
                            if (instanceId != null) {
                                idClient.identity().setAppInstanceId(instanceId);
                                idClient.prefs().storedInstanceId.set(instanceId);
                            }

                            idClient.resetIdleTimer();
                        }
                    } else {
                        idClient.logger().infoLog.log("Analytics storage consent denied; will not get app instance id");
                        idClient.identity().setAppInstanceId((String)null);
                        idClient.prefs().storedInstanceId.set((String)null);
                    }
                } catch (RemoteException e) {
                    idClient.logger().errorLog.logValue(e, "Failed to get app instance id");
                } finally {
                    // The result is always handed back, also when the lookup failed.
                    idClient.results().returnString(instanceId, idResult);
                }
                break;
            case 23:
                AppInfo paramsApp = (AppInfo)this.target;
                ServiceClient paramsClient = (ServiceClient)this.extra;
                // Kind 23 makes a single attempt: a missing service or a RemoteException is logged
                // and the default parameters are dropped.
                MeasurementServiceApi paramsService = paramsClient.service;
                if (paramsService == null) paramsClient.logger().errorLog.log("Failed to send default event parameters to service");
                else try {
                    paramsService.setDefaultEventParameters(paramsApp, (Bundle)this.payload);
                } catch (RemoteException t) {
                    paramsClient.logger().errorLog.logValue(t, "Failed to send default event parameters to service");
                }
                break;
            case 24:
                JobTask jobTask = (JobTask)this.target;
                MeasurementLog jobLog = (MeasurementLog)this.payload;
                JobParameters jobParams = (JobParameters)this.extra;
                // Kind 24 logs and then finishes the job with its original parameters, which
                // requires the job service to implement JobServiceHost, or the cast throws
                // ClassCastException.
                jobLog.verboseLog.log("AppMeasurementJobService processed last upload request.");
                ((JobServiceHost)((Service)jobTask.service)).finishJob(jobParams);
                break;
            case 25:
                // Kind 25 creates the background Flutter engine from the application context and
                // runs the loader's synchronous initialize, then starts its asynchronous
                // initialization on the main handler. It hands this same runner to
                // CallbackRunnable kind 25.
                Logger.i("DartBackgroundExec", "Initializing Flutter global instance.");
                DartBackgroundExecutor executor = (DartBackgroundExecutor) this.extra;
                executor.backgroundFlutterEngine = new FlutterEngine(DartBackgroundExecutor.applicationContext.getApplicationContext(),  null);
                ((EngineLoader)EngineInjector.instance().loader).initialize(DartBackgroundExecutor.applicationContext.getApplicationContext());

                Handler mainHandler = (Handler) this.target;
                ((EngineLoader)EngineInjector.instance().loader).initializeAsync(DartBackgroundExecutor.applicationContext.getApplicationContext(), mainHandler, new CallbackRunnable(25, this));
                break;
            case 26:
                // Kind 26 runs doInBackground on the current thread and posts a successful
                // response to the handler as ResultRunnable kind 5. Failures instead call
                // whenComplete directly on this thread: an AwesomeNotificationsException is passed
                // as it is, and any other exception is first wrapped with code
                // NOTIFICATION_THREAD_EXCEPTION. An exception thrown by whenComplete itself is
                // only printed.
                NotificationThread notificationThread = (NotificationThread) this.extra;
                try {
                    Object response = ((NotificationThread) this.target).doInBackground();
                    ((Handler) this.payload).post(new ResultRunnable(this, 5, response));
                } catch(AwesomeNotificationsException ane) {
                    try {
                        notificationThread.whenComplete(null, ane);
                    }
                    catch(AwesomeNotificationsException e){
                        e.printStackTrace();
                    }
                } catch(Exception e) {
                    try {
                        notificationThread.whenComplete(null, ExceptionFactory.getInstance().createNewAwesomeException(
                                "NotificationThread",
                                "NOTIFICATION_THREAD_EXCEPTION",
                                "unexpectedError",
                                e));
                    } catch(AwesomeNotificationsException ane) {
                        ane.printStackTrace();
                    }
                }
                break;
            case 27:
                this.runAction();
                break;
            case 28:
                // Kind 28 posts an h_2 task carrying the consent result to the handler held in
                // consentRunner.b. Unless the params' mode is 2, it then also calls b() on
                // consentRunner.e.
                com.google.android.gms.internal.consent_sdk.b_2 consentRunner = (com.google.android.gms.internal.consent_sdk.b_2)this.target;
                ConsentResult consentResult = (ConsentResult)this.payload;
                ConsentParams consentParams = (ConsentParams)this.extra;
                com.google.android.gms.internal.consent_sdk.h_2 consentTask = new com.google.android.gms.internal.consent_sdk.h_2(3, consentResult);
                Handler consentHandler = (Handler)consentRunner.b;
                consentHandler.post(consentTask);
                if (consentParams.mode != 2) {
                    ((com.google.android.gms.internal.consent_sdk.o_2)consentRunner.e).b();
                }
                break;
            default:
                // The default branch resolves the message id from "google.message_id", falling
                // back to "message_id". Without an id it uses a task that is already completed
                // with null. With an id it sends a request that carries the id, the product id if
                // present and supports_message_handled=true. Either way the latch is counted down
                // when the task completes, and the listener runs on the DIRECT executor.
                IncomingMessage message = (IncomingMessage)this.payload;
                Intent intent = message.intent;
                String messageId = intent.getStringExtra("google.message_id");
                String resolvedId;
                PendingTask pendingTask;
                Integer productId;
                // For example, an intent that carries only message_id "abc" passes this check and
                // is sent with google.message_id set to "abc".
                if (TextUtils.isEmpty((CharSequence)(messageId == null ? intent.getStringExtra("message_id") : messageId))) {
                    pendingTask = Results.completed((Object)null);
                } else {
                    Bundle bundle = new Bundle();
                    String googleId = message.intent.getStringExtra("google.message_id");
                    resolvedId = googleId;
                    if (googleId == null) {
                        resolvedId = message.intent.getStringExtra("message_id");
                    }

                    bundle.putString("google.message_id", resolvedId);
                    productId = null;
                    // hasExtra separates a missing product id from a stored 0, so the id is put in
                    // the bundle only when the intent actually carries it.
                    if (message.intent.hasExtra("google.product_id")) {
                        productId = message.intent.getIntExtra("google.product_id", 0);
                    }

                    if (productId != null) {
                        bundle.putInt("google.product_id", productId);
                    }

                    Context context = (Context)this.target;
                    bundle.putBoolean("supports_message_handled", true);
                    MessengerClient messenger = MessengerClient.getInstance(context);
                    int requestId;
                    // The request id is read and incremented while holding the messenger's
                    // monitor, so concurrent senders never receive the same id.
                    synchronized(messenger) {
                        requestId = messenger.nextRequestId++;
                    }

                    pendingTask = messenger.send(new MessageRequest(requestId, 2, bundle, 0));
                }

                pendingTask.addListener(MessagingExecutors.DIRECT, new LatchCompletion((CountDownLatch)this.extra));
                break;
        }

    }

    /**
     * The objects are assigned to the slots in the order target, payload, extra, and each case
     * reads its inputs from those slots.
     */
    public TaskRunner(int kind, Object target, Object payload, Object extra) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    // Same as above, but the first object is stored as the extra.
    public TaskRunner(int kind, Object extra, Object target, Object payload, boolean swapped) {
        this.kind = kind;
        this.extra = extra;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Fixes the kind at 6 and stores the view, the state and the animator in the slots that case 6
     * reads.
     */
    public TaskRunner(View view, AnimationSource source, O1 state, ValueAnimator animator) {
        this.kind = 6;
        this.target = view;
        this.payload = state;
        this.extra = animator;
    }

}
