package com.eltenix.analytics.internal.backend.repository

/**
 * The offer answer could not be used.
 */
internal object OfferErr : AbTestOffer()
