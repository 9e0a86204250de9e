/*
 * Connects the SDK to a host engine and activity. Engine attach only stores the binding, while
 * activity attach and reattach record the current Activity in AppState, make sure the shared
 * CallDispatcher holds exactly one "secmtp_sdk" channel bound to this engine's messenger, and
 * register the banner and native view factories once. onAttachedToEngine must run first, since
 * both setup steps do nothing while engineBinding is null. Engine detach clears the channel only
 * when it belongs to this messenger and resets the registration flag so a later attach registers
 * the factories again.
 */
package app.adplugin;

import attach.ActivityAttachable;
import attach.ActivityBinding;

import core.AppState;

import handlers.IndexedCallHandler;

import host.HostActivityBinding;

import messaging.MessageBus;
import messaging.MessageChannel;
import messaging.StandardCodec;

import plugins.EngineBinding;
import plugins.EnginePlugin;

import views.AdViewFactory;

import android.app.Activity;

import io.flutter.plugin.platform.PlatformViewRegistry;

public class SecmtpPlugin implements EnginePlugin, ActivityAttachable {
    /**
     * Null before engine attach and after detach; both setup steps check it first.
     */
    public EngineBinding engineBinding;

    /**
     * Keeps the two factories from being registered twice on the same registry; cleared on engine
     * detach.
     */
    public boolean platformRegistered;

    @Override
    public final void onAttachedToEngine(EngineBinding binding) {
        engineBinding = binding;
    }

    @Override
    public final void onDetachedFromEngine(EngineBinding binding) {
        CallDispatcher dispatcher = CallDispatcher.getInstance();
        MessageBus messenger = binding.messenger;
        if (messenger != null) {
            // Only tear down the channel when it belongs to this engine's messenger.
            if (dispatcher.messenger == messenger) {
                if (dispatcher.channel != null) {
                    ((MessageChannel) dispatcher.channel).setHandler(null);
                    dispatcher.channel = null;
                }
                dispatcher.messenger = null;
            }
        }
        // Clearing these allows a later attach to rebuild the channel and register the views
        // again.
        engineBinding = null;
        platformRegistered = false;
    }

    @Override
    public final void onAttachedToActivity(ActivityBinding binding) {
        AppState.activity = (Activity) ((HostActivityBinding) binding).activity;
        setupChannel();
        registerPlatformViews();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
        AppState.activity = (android.app.Activity) ((HostActivityBinding) binding).activity;
        setupChannel();
        registerPlatformViews();
    }

    /**
     * Activity detach leaves AppState.activity and the channel untouched until the next attach
     * replaces them.
     */
    @Override
    public final void onDetachedFromActivity() {}

    @Override
    public final void onDetachedFromActivityForConfigChanges() {}

    /**
     * Idempotent: a second call with the same messenger returns at the first check, while a new
     * messenger causes the old channel's handler to be cleared before a replacement channel is
     * created.
     */
    public final void setupChannel() {
        EngineBinding binding = engineBinding;
        if (binding != null) {
            MessageBus messenger = binding.messenger;
            CallDispatcher current = CallDispatcher.getInstance();
            if (current.channel != null && current.messenger == messenger) {
                return;
            }
            CallDispatcher dispatcher = CallDispatcher.getInstance();
            if (messenger == null) {
                return;
            }
            if (dispatcher.channel == null || dispatcher.messenger != messenger) {
                // Replace any channel bound to a previous messenger.
                if (dispatcher.channel != null) {
                    ((MessageChannel) dispatcher.channel).setHandler(null);
                }
                dispatcher.messenger = messenger;
                dispatcher.channel = new MessageChannel(messenger, "secmtp_sdk");
                ((MessageChannel) dispatcher.channel).setHandler(new IndexedCallHandler(4));
            }
        }
    }

    /**
     * The interstitial handler is created under the SdkHandler class lock so only one instance
     * ever exists, and this happens before any views are registered.
     */
    public final void registerPlatformViews() {
        if (engineBinding != null && !platformRegistered) {
            synchronized (SdkHandler.class) {
                if (SdkHandler.interstitialHandler == null) {
                    SdkHandler.interstitialHandler = new SdkHandler(0);
                }
            }
            EngineBinding binding = engineBinding;
            PlatformViewRegistry registry = binding.platformViewRegistry;

            // Factories for the banner and native ad platform views.
            StandardCodec codec = StandardCodec.INSTANCE;
            AdViewFactory factory = new AdViewFactory(codec, 0);

            registry.registerViewFactory("at_banner_platform_view", factory);

            PlatformViewRegistry registry2 = binding.platformViewRegistry;
            AdViewFactory factory2 = new AdViewFactory(codec, 1);
            registry2.registerViewFactory("at_native_platform_view", factory2);
            // Set only after both registrations succeed, so a failure partway leaves the flag
            // false.
            platformRegistered = true;
        }
    }
}
