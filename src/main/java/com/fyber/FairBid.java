package com.fyber;

import android.app.Activity;
import android.os.Build;

import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;

import java.util.concurrent.TimeUnit;

import app.ads.reporting.AdsReporting;
import app.ads.reporting.InterstitialEventConsumer;
import app.ads.reporting.RewardedEventConsumer;
import app.ads.reporting.TrackingEventReporter;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.analytics.ContextHolder;
import app.analytics.dispatch.EventSender;
import app.banner.BannerEventConsumer;
import app.concurrent.WorkExecutor;
import app.config.EventsConfiguration;
import app.util.AdapterUtils;
import app.util.RetryTask;
import app.util.SdkVersionMessage;
import mediation.waterfall.AdTypeCounter;
import mediation.waterfall.requests.MediateEndpointTask;

/**
 * Holds the SDK-wide settings object, which exists from class load on so it is never null, and
 * starts the SDK. The mediation endpoint and the analytics-event URL are the system properties
 * fairbid.mediation.endpoint and fairbid.events.endpoint.
 */
public class FairBid {

    /**
     * The fields are plain and non-volatile. They are written by start and read by the mediation
     * manager and the consumers.
     */
    public static final Settings config = new Settings();

    /**
     * The consumers start creates; the host sets its listeners on them.
     */
    public static InterstitialEventConsumer interstitial;
    public static RewardedEventConsumer rewarded;
    public static BannerEventConsumer banner;

    /**
     * Starts the SDK from the host's activity (the host calls it once): builds the mediation manager and what it
     * runs on, then fetches the mediation configuration, retrying with backoff until it arrives.
     */
    public static synchronized void start(String appId, Activity activity) {
        // Below API 21 the method logs and returns before setting anything. appId, the consumers
        // and the MediationManager instance stay unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.error(SdkVersionMessage.unsupportedSdkMessage);
            return;
        }
        // Set before the mediation manager and the consumers receive config.
        config.appId = appId;
        ContextReference contextRef = new ContextReference(activity);
        ExecutorPool executor = ExecutorPool.getInstance();
        WorkExecutor mainExecutor = WorkExecutor.getInstance();

        AdapterUtils.MetricsCollector metrics = new AdapterUtils.MetricsCollector();
        // System.getProperty gives null when the property is unset.
        EventSender eventSender = new EventSender(new EventsConfiguration(), System.getProperty("fairbid.events.endpoint"), executor);
        AnalyticsTracker.setInstance(new AnalyticsTracker(new AnalyticsEvent.EventFactory(activity, metrics), metrics,
                eventSender, new ContextHolder(activity)));
        // The tracker is installed before anything that calls AnalyticsTracker.getInstance, such
        // as the reporter registered below.
        AnalyticsTracker.getInstance().trackAsync();

        AdTypeCounter counter = new AdTypeCounter();
        AdsReporting reporting = new AdsReporting();
        AdapterPool pool = new AdapterPool(contextRef, mainExecutor, executor);
        MediateEndpointRequester requester = new MediateEndpointRequester(pool, contextRef, executor,
                System.getProperty("fairbid.mediation.endpoint"));
        // Must be set before any ExchangeRequestParams is built, because that class reads this
        // instance when it is constructed.
        MediationManager.setInstance(new MediationManager(contextRef, requester, reporting, executor, counter, config));

        // All three consumers share the reporting event bus and the ad type counter with the
        // mediation manager.
        interstitial = new InterstitialEventConsumer(config, executor, reporting.eventBus, mainExecutor, counter);
        rewarded = new RewardedEventConsumer(config, executor, reporting.eventBus, mainExecutor, counter);
        banner = new BannerEventConsumer(config, executor, reporting.eventBus, mainExecutor, counter);
        // Only interstitial and rewarded listen for the app going to the background. Banner does
        // not.
        contextRef.backgroundSignal.addListener(interstitial);
        contextRef.backgroundSignal.addListener(rewarded);
        reporting.eventBus.register(new TrackingEventReporter(executor, AnalyticsTracker.getInstance(), metrics));

        // The retry runs on the executor, so start returns without waiting for the configuration.
        new RetryTask(new MediateEndpointTask(requester), new RetryTask.Backoff(2.0, 4, TimeUnit.SECONDS), executor).start();
    }

    /**
     * SDK-wide settings: the app id, the flag bits and the fatal-error mark.
     */
    public static class Settings {
        /**
         * Null until start sets it.
         */
        public String appId;
        /**
         * Flag bits; bit 0 set means automatic requests are off.
         */
        public int flags;
        /**
         * Set once a task failed fatally.
         */
        public boolean fatalError;
    }
}
