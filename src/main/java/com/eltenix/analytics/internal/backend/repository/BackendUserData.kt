package com.eltenix.analytics.internal.backend.repository

/**
 * Sealed class for receiving and processing data from backend
 *
 */
sealed class BackendUserData
