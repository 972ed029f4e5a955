package com.eltenix.analytics.internal.backend.repository

/**
 * Sealed class for receiving and processing a result when requesting an offer for an ABTest
 *
 */
internal sealed class AbTestOffer
