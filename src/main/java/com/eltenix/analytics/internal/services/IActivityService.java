package com.eltenix.analytics.internal.services;

import org.jetbrains.annotations.Nullable;

/**
 * The session of the active user. Declared in Java so Kotlin callers may use both the property and
 * the getter form.
 */
public interface IActivityService {
    @Nullable
    Long getSessionId();

    /**
     * True from startActivity until stopActivity.
     */
    boolean isActive();

    /**
     * True while active, or while the stored session could still go on.
     */
    boolean isValidSession();

    /** Returns true when a new session started, false when one is already active or goes on. */
    boolean startActivity();

    /** Ends the activity and returns the session length, or null without one. */
    @Nullable
    Long stopActivity();

    void updateLastBackgroundTime();
}
