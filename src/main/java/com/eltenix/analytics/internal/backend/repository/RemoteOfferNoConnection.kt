package com.eltenix.analytics.internal.backend.repository

/**
 * The backend was not reached or answered with an error.
 */
internal object RemoteOfferNoConnection : AbTestOffer()
