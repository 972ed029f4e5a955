/*
 * An empty internal sealed base type whose subclasses are limited to this module and package.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class RemoteConfigSealedClass
