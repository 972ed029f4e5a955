package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.backend.ConfigEntry;
import com.eltenix.analytics.internal.domain.DeviceIdentifiers;
import com.eltenix.analytics.internal.managers.DTDPlatformOwner;
import com.eltenix.analytics.internal.platform.AdvertisingIdResult;
import com.eltenix.analytics.internal.platform.DeviceConstants;
import com.eltenix.analytics.internal.platform.DeviceResolution;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project-wide state: the device, the tracking flag, the referrer mark and the applied SDK config.
 * Declared in Java so Kotlin callers may use both the property and the getter/setter form.
 */
public interface IProjectService {
    /**
     * Nullable in addition to NoAdvertisingId, so callers must handle both.
     */
    @Nullable
    AdvertisingIdResult getAdvertisingId();

    @NotNull
    DeviceConstants getDeviceConstants();

    @NotNull
    DeviceResolution getDeviceResolution();

    @NotNull
    DeviceIdentifiers getDeviceIdentifiers();

    @NotNull
    DTDPlatformOwner getDeviceOwner();

    int getNumberOfCurrencies();

    @NotNull
    String getObfuscatedAccountId();

    @NotNull
    String getSDKVersion();

    /**
     * EventsService checks this before storing each event. When it is false, events are dropped.
     */
    boolean getTrackingAvailable();

    void setTrackingAvailable(boolean trackingAvailable);

    boolean isRefererSent();

    void setRefererSent(boolean isRefererSent);

    boolean isUserCounting();

    void applyConfig(@NotNull ConfigEntry config);

    boolean checkIfNeedRemoveUsersData();

    /**
     * The referrer is handed to the callback rather than returned.
     */
    void getReferrerData(@NotNull Function1<? super String, Unit> callback);

    int paramsCount();

    void updateValidator();
}
