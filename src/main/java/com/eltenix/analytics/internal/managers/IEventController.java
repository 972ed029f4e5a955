package com.eltenix.analytics.internal.managers;

import com.eltenix.analytics.internal.domain.EventObject;
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gates report sending for the A/B tests: the experiment marker events carry, the provider each
 * new event is passed to, and the event frozen while an offer is pending. Declared in Java so
 * Kotlin callers may use both the property and the setter form.
 */
public interface IEventController {
    @Nullable
    ExperimentMarker getExperimentMarker();

    void setExperimentMarker(@Nullable ExperimentMarker experimentMarker);

    /**
     * Function1 returning Unit is the Java form of (EventObject) -> Unit, so Kotlin implementers
     * can use the function type.
     */
    @Nullable
    Function1<EventObject, Unit> getEventProvider();

    void setEventProvider(@Nullable Function1<EventObject, Unit> eventProvider);

    /**
     * In EventController this is true until stopReportSending is called.
     */
    boolean isReportSendingEnable();

    void startReportSending();

    void stopReportSending();

    /**
     * Holds one event at a time. A second call replaces the first.
     */
    void freezeEvent(@NotNull EventObject event);

    void clearFreezedEvent();
}
