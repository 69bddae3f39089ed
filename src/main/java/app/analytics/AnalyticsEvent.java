/*
 * Models one analytics event and flattens it into a nested map for sending. Each event has
 * mandatory base params, optional plugin, ad request and instance param groups, and a flat map of
 * custom params; toMap writes each non-null group under its own key. The nested EventFactory
 * builds events stamped with the current time, SDK session and connection type. The copy
 * constructor carries over only the base and custom params.
 */
package app.analytics;

import app.analytics.model.AdRequestParams;
import app.analytics.model.AnalyticsPayload;
import app.analytics.model.BaseParams;
import app.analytics.model.PluginParams;

import android.content.Context;

import androidx.annotation.NonNull;

import app.concurrent.FutureTimeouts;
import app.util.AdapterUtils;

import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEvent {

    /**
     * Never null after construction; toMap reads its fields without a null check.
     */
    public final BaseParams baseParams;

    // Set only when a plugin framework is present
    public PluginParams pluginParams = null;

    public AdRequestParams adRequestParams;

    // Set for events related to a particular network instance
    public AnalyticsPayload instanceParams;

    //Set of key-value pairs specific for the current analytics event.
    public final Map<String, Object> customParams = new HashMap<>();

    public AnalyticsEvent(BaseParams baseParams) {
        this.baseParams = baseParams;
    }

    @NonNull
    public Map<String, ?> toMap() {
        Map<String, Object> eventParams = new HashMap<>();
        Map<String, Object> baseParamsMap = new HashMap<>();
        baseParamsMap.put("connection_type", baseParams.connectionType);
        baseParamsMap.put("sdk_session_id", baseParams.sdkSessionId);
        baseParamsMap.put("sdk_init_timestamp", baseParams.sdkInitTimestamp);
        baseParamsMap.put("event_version", baseParams.eventVersion);
        baseParamsMap.put("event_creation_timestamp", baseParams.eventCreationTimestamp);
        baseParamsMap.put("event_id", baseParams.eventId);
        eventParams.put("base_params", baseParamsMap);

        // Custom params are merged at the top level after base_params, so a custom key named
        // base_params replaces it, while the group maps added below replace any custom key with
        // the same name.
        eventParams.putAll(customParams);

        if (pluginParams != null) {
            Map<String, Object> pluginParamsMap = new HashMap<>();
            pluginParamsMap.put("plugin_sdk_version", pluginParams.pluginSdkVersion);
            pluginParamsMap.put("plugin_framework", pluginParams.framework.value);
            pluginParamsMap.put("plugin_framework_version", pluginParams.frameworkVersion);
            eventParams.put("plugin_params", pluginParamsMap);
        }

        if (adRequestParams != null) {
            Map<String, Object> adRequestParamsMap = new HashMap<>();
            adRequestParamsMap.put("placement_id", adRequestParams.placementId);
            // Missing ids are reported as null only when requested
            if (adRequestParams.adRequestId != null || adRequestParams.reportMissingIds) {
                // For example, a null adRequestId with reportMissingIds false leaves ad_request_id
                // out, while with reportMissingIds true the key is written with a null value.
                adRequestParamsMap.put("ad_request_id", adRequestParams.adRequestId);
            }
            if (adRequestParams.mediationSessionId != null || adRequestParams.reportMissingIds) {
                adRequestParamsMap.put("mediation_session_id", adRequestParams.mediationSessionId);
            }
            // Unlike the two ids, placementType is dereferenced without a check, so it must be
            // set.
            adRequestParamsMap.put("placement_type", adRequestParams.placementType.value);
            eventParams.put("ad_request_params", adRequestParamsMap);
        }

        if (instanceParams != null) {
            Map<String, Object> instanceParamsMap = new HashMap<>();
            // instance_id and network_name are dropped when null, but ad_unit_id is always
            // written, even when its value is null.
            String instanceId = instanceParams.instanceId;
            if (instanceId != null) {
                instanceParamsMap.put("instance_id", instanceId);
            }
            String networkName = instanceParams.networkName;
            if (networkName != null) {
                instanceParamsMap.put("network_name", networkName);
            }
            instanceParamsMap.put("ad_unit_id", instanceParams.adUnitId);
            eventParams.put("instance_params", instanceParamsMap);
        }

        return eventParams;
    }

    /**
     * Only base and custom params are copied; plugin, ad request and instance params start out
     * null in the new event, and base params go through the BaseParams copy constructor.
     */
    public AnalyticsEvent(@NonNull AnalyticsEvent source) {
        baseParams = new BaseParams(source.baseParams);
        customParams.putAll(source.customParams);
    }

    /**
     * Creates new {@link AnalyticsEvent} instances whose {@link BaseParams}
     * use the current timestamp and SDK session.
     */
    public static final class EventFactory {

        public final Context appContext;
        public final AdapterUtils.MetricsCollector configProvider;

        public EventFactory(@NonNull Context context, AdapterUtils.MetricsCollector configProvider) {
            // Stores the application context instead of the given one, so the factory does not
            // keep the passed context itself.
            this.appContext = context.getApplicationContext();
            this.configProvider = configProvider;
        }

        @NonNull
        public AnalyticsEvent createEvent(int eventId, int eventVersion) {
            // The creation timestamp is taken at the moment of this call, and the session start,
            // session id and connection type are read fresh for each event.
            final BaseParams baseParams = new BaseParams(
                eventId,
                System.currentTimeMillis(),
                eventVersion,
                Constants.getSdkSessionStartTimestamp(),
                Constants.getSdkSessionId(),
                FutureTimeouts.getConnectionType(appContext)
            );
            return new AnalyticsEvent(baseParams);
        }
    }
}
