/*
 * Declares what a user service offers: the active user's level, location, tutorial marks and
 * balance-sent mark; switching, renaming and listing users; clearing inactive users' data; and
 * flags about backend ids and identifier requests. The change hooks take Kotlin Function1 values
 * that return Unit, so a Kotlin caller passes a lambda directly while a Java caller must return
 * Unit.INSTANCE.
 */
package com.eltenix.analytics.internal.services;

import com.eltenix.analytics.internal.domain.User;
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored users and the active one: level, location, marks and backend ids. Declared in Java so
 * Kotlin callers may use both the property and the getter form.
 */
public interface IUserService {
    int getUserLevel();

    void setUserLevel(int userLevel);

    boolean isDefaultUser();

    boolean isBalanceSentForActiveUser();

    boolean isIdentifierRequestsEnable();

    @Nullable
    String getActiveUserId();

    @NotNull
    List<User> getAllUsers();

    @NotNull
    List<User> getInactiveUsers();

    @Nullable
    List<String> getInProgressData();

    @Nullable
    Location getLocation();

    void activateLocation(@NotNull Location location);

    void clearLocation(boolean isUserChanged);

    void activateUser(@NotNull String userId);

    void replaceUserId(@NotNull User user, @NotNull String toUserId);

    void removeInactiveUsersData(@NotNull List<User> users);

    void changeCurBalanceSentMark(boolean isSent);

    boolean hasElteNixIds();

    boolean needResetElteNixIds();

    void disableIdentifierRequests();

    boolean isTutorialStepMarked(int step);

    void markTutorialStep(int step);

    void resourceAggregation(boolean isLevelUp);

    /**
     * These setters register hooks rather than fire them; the Function1 arguments carry the new
     * level as an Integer, the user change as a Boolean and the ids as a List of Long.
     */
    void setLevelIsChanged(@NotNull Function1<? super Integer, Unit> callback);

    void setUserIsChanged(@NotNull Function1<? super Boolean, Unit> callback);

    void setUsersIdsForDelete(@NotNull Function1<? super List<Long>, Unit> callback);
}
