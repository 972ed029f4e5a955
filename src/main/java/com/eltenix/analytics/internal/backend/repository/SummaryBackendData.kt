/*
 * Bundles UserIdentifications and UserData together as one BackendUserData value.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData,
): BackendUserData()
