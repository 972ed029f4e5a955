package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter

/**
 * A row of one table: idKey is its _id, toList gives the columns to write (without _id).
 */
abstract class DbModel {
    /**
     * Subclasses default this to -1 for a row that has not been stored yet.
     */
    abstract var idKey: Long
    abstract fun getModelColumnsTypes(): List<SelectParameter>
    abstract fun toList(): List<EventParam>
    /**
     * Only the names given in eventParams change. All other fields keep their values.
     */
    abstract fun updateData(eventParams: List<EventParam>)
}

/**
 * A row that belongs to a user and is removed with that user's data.
 */
interface IDeleteByUserId {
    var userId: Long
}
