package com.eltenix.analytics.internal.backend.repository

/**
 * The remote config answer could not be used.
 */
internal object RemoteConfigErr : RemoteConfigSealedClass()
