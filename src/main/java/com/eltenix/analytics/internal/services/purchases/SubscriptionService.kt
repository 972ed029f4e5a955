/*
 * Keeps two marks per project in storage, both found by the projectId read once from the device
 * identifiers. The history mark lives in one subscriptions row: markHistory creates that row on
 * first use, later calls change its flag through update, and reads treat a missing row as
 * unmarked. Auto payment marks are one row per order id, looked up by project and order id
 * together.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * The project's subscription history mark (subscriptions table) and the order ids of the auto
 * payments already sent (autoPurchasesMarks table).
 */
internal class SubscriptionService(
    private val storage: SQLiteStorage,
    projectService: ProjectService
) : ISubscriptionService {
    private val projectId = projectService.deviceIdentifiers.projectId

    /** No config value asks for a reset of the history mark. */
    override fun isHistoryNeedReset(config: ConfigEntry): Boolean = false

    /**
     * With no row there is nothing to reset, and isHistoryMarked already returns false.
     */
    override fun resetHistoryMark() {
        subscription()?.let { storage.update("subscriptions", it, listOf(EventParam("alreadySendRestoreEvent", SqlValue.Boolean(false)))) }
    }

    /**
     * A project without a subscriptions row counts as not marked.
     */
    override fun isHistoryMarked(): Boolean = subscription()?.alreadySendRestoreEvent == true

    override fun markHistory() {
        val subscription = subscription()
        // The first mark inserts the row with the flag already set; later marks change only that
        // column.
        if (subscription == null) {
            storage.insert("subscriptions", SubscriptionInfo(projectId = projectId, alreadySendRestoreEvent = true))
        } else {
            storage.update("subscriptions", subscription, listOf(EventParam("alreadySendRestoreEvent", SqlValue.Boolean(true))))
        }
    }

    override fun isAutoPurchaseMarked(orderId: String): Boolean = storage.select(
        "autoPurchasesMarks", AutoPurchasesMark.getColumnsTypes(),
        listOf(EventParam("projectId", SqlValue.Long(projectId)), EventParam("orderId", SqlValue.String(orderId)))
    ).isNotEmpty()

    override fun markAutoPurchase(orderId: String) {
        storage.insert("autoPurchasesMarks", AutoPurchasesMark(projectId = projectId, orderId = orderId))
    }

    /**
     * Rows come back in _id order, so the project's oldest row is the one read and written.
     */
    private fun subscription() = storage.select(
        "subscriptions", SubscriptionInfo.getColumnsTypes(), listOf(EventParam("projectId", SqlValue.Long(projectId)))
    ).firstOrNull() as SubscriptionInfo?
}
