/*
 * Wraps one database row as a list of named SqlValue entries and turns it into the domain model
 * for its table. modelCast picks a model type from the table name and passes the whole row to that
 * type's init, which can read columns back through getEventValue. The row contents are fixed when
 * the object is built, and nothing here queries the database.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam

/**
 * data keeps the columns in the order they were supplied, and every lookup scans it from the
 * start.
 */
internal data class SelectRecords(val data: List<EventParam>) {

    /**
     * Returns the value of the first entry whose name equals name exactly, so with duplicate names
     * the earlier entry wins; an unknown name yields null instead of an exception.
     */
    fun getEventValue(name: String): SqlValue? {
        data.firstOrNull {
            it.name == name
        }?.let {
            return it.value
        }
        return null
    }

    /**
     * Each test asks whether the literal table name contains tableName as a substring, not whether
     * they are equal, and the first true test wins. So the order matters: "abTestExperiments" hits
     * the AbTestsExperiment branch before the state branch is reached, while
     * "abTestExperimentsState" is not contained in "abTestExperiments" and falls through to
     * AbTestsExperimentState. A shorter name such as "user" also matches "users".
     */
    fun modelCast(tableName: String): DbModel {
        if ("projects".contains(tableName)) {
            return Project.init(this)
        }
        if ("users".contains(tableName)) {
            return User.init(this)
        }
        if ("deviceIdentifiers".contains(tableName)) {
            return DeviceIdentifiers.init(this)
        }
        if ("events".contains(tableName)) {
            return EventObject.init(this)
        }
        if ("reports".contains(tableName)) {
            return Report.init(this)
        }
        if ("currencyAccrualResources".contains(tableName)) {
            return CurrencyAccrualResource.init(this)
        }
        if ("levelResource".contains(tableName)) {
            return LevelResource.init(this)
        }
        if ("paymentMarks".contains(tableName)) {
            return PaymentMark.init(this)
        }
        if ("tutorialMarkEntry".contains(tableName)) {
            return TutorialMark.init(this)
        }
        if ("peopleCards".contains(tableName)) {
            return PeopleCard.init(this)
        }
        if ("sdkTools".contains(tableName)) {
            return SdkTools.init(this)
        }
        if ("elteNixUuid".contains(tableName)) {
            return ElteNixUuid.init(this)
        }
        if ("subscriptions".contains(tableName)) {
            return SubscriptionInfo.init(this)
        }
        if ("abTestProject".contains(tableName)) {
            return AbTestsProject.init(this)
        }
        if ("abTestExperiments".contains(tableName)) {
            return AbTestsExperiment.init(this)
        }
        if ("abTestExperimentsState".contains(tableName)) {
            return AbTestsExperimentState.init(this)
        }
        if ("autoPurchasesMarks".contains(tableName)) {
            return AutoPurchasesMark.init(this)
        }
        if ("remoteConfigParameters".contains(tableName)) {
            return RemoteConfigParameters.init(this)
        }
        // Reached only when tableName is a substring of none of the names above, and the caller
        // then gets an exception rather than a default model.
        throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
    }
}
