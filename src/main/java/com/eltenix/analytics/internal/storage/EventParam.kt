/*
 * Name-value pairs that storage uses both as row columns and as where conditions.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * One named column value of a row.
 */
data class EventParam(val name: String, var value: SqlValue)

fun List<EventParam>.containsName(name: String): EventParam? = firstOrNull { it.name == name }

/**
 * The JVM name is changed because this function and the extension above would otherwise compile to
 * the same signature.
 */
@JvmName("containsNameIn")
fun containsName(params: List<EventParam>, name: String): EventParam? = params.containsName(name)
