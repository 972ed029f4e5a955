package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

/**
 * Datas for backend
 *
 * @property id id for backend
 */
internal data class BackendMessage(val data: String, val id: Identifiers)
