/*
 * A user's remote config values by key, with the user id and a default flag.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.events.abTests.ConfigValue

data class UserRemoteConfig(
    val params: Map<String, ConfigValue>,
    val userId: String,
    val isDefault: Boolean
)
