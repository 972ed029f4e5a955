/*
 * Gives Core and the logic classes one set of services, plus the app key and the current request
 * ids. In ServicesFactory each service is built on its first request and the same instance is
 * returned afterwards, so logic classes that fetch the same service share its state.
 */
package com.eltenix.analytics.internal.core;

import com.eltenix.analytics.internal.backend.Identifiers;
import com.eltenix.analytics.internal.backend.repository.IBackendRepository;
import com.eltenix.analytics.internal.services.IAbTestConfigService;
import com.eltenix.analytics.internal.services.IActivityService;
import com.eltenix.analytics.internal.services.IAnalyticsConfigService;
import com.eltenix.analytics.internal.services.ICurrencyAccrualService;
import com.eltenix.analytics.internal.services.IEventsService;
import com.eltenix.analytics.internal.services.IInvolvedExperimentsService;
import com.eltenix.analytics.internal.services.ILevelResourceService;
import com.eltenix.analytics.internal.services.IPeopleService;
import com.eltenix.analytics.internal.services.IProjectService;
import com.eltenix.analytics.internal.services.IRemoteConfigService;
import com.eltenix.analytics.internal.services.IReportService;
import com.eltenix.analytics.internal.services.ISuitableExperimentsService;
import com.eltenix.analytics.internal.services.ITaskService;
import com.eltenix.analytics.internal.services.ITimerService;
import com.eltenix.analytics.internal.services.IUserConfigService;
import com.eltenix.analytics.internal.services.IUserService;
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService;

import org.jetbrains.annotations.NotNull;

/**
 * Hands the logic classes their services. Declared in Java so Kotlin callers may use both the
 * getter and the property form.
 */
public interface IServicesFactory {
    /**
     * Its deviceIdentifiers supply the device id and backend ids that getIdentifiers puts into
     * each request.
     */
    @NotNull
    IProjectService getProjectService();

    /**
     * Core reads its default-user flag and active user id before any logic exists, to choose which
     * stored remote config to load.
     */
    @NotNull
    IUserService getUserService();

    @NotNull
    IActivityService getActivityService();

    @NotNull
    IAnalyticsConfigService getAnalyticsConfigService();

    @NotNull
    ICurrencyAccrualService getCurrencyAccrualService();

    @NotNull
    IEventsService getEventsService();

    /**
     * In ServicesFactory, the report service gets ids built for a user it names, not only for the
     * active user.
     */
    @NotNull
    IReportService getReportService();

    @NotNull
    ILevelResourceService getLevelResourceService();

    @NotNull
    ITimerService getTimerService();

    @NotNull
    IPeopleService getPeopleService();

    @NotNull
    ISubscriptionService getSubscriptionService();

    @NotNull
    IAbTestConfigService getAbTestConfigService();

    /**
     * Built over Core's remote config storage, the same storage Core reads during initialization.
     */
    @NotNull
    IRemoteConfigService getRemoteConfigService();

    @NotNull
    IInvolvedExperimentsService getInvolvedExperimentsService();

    @NotNull
    ISuitableExperimentsService getSuitableExperimentsService();

    /**
     * Built over the same remote config and involved experiments services that their getters
     * return.
     */
    @NotNull
    IUserConfigService getUserConfigService();

    @NotNull
    ITaskService getTaskService();

    /**
     * The one repository instance that the analytics config, report and A/B-test config services
     * all receive.
     */
    @NotNull
    IBackendRepository getBackendRepository();

    /** The app key the SDK was initialized with; the backend's appId. */
    @NotNull
    String getAppKey();

    /** The ids of the device and the active user, as sent with a backend request. */
    @NotNull
    Identifiers getIdentifiers();
}
