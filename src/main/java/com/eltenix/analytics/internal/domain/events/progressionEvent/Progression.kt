/*
 * Declares an internal sealed base type, whose subclasses must share its module and package.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

internal sealed class Progression
