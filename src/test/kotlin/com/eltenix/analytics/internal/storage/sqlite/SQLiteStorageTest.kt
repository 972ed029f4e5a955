/*
 * Exercises SQLiteStorage against a SQLite database on the Robolectric application context. Model
 * objects are inserted by table name, selected back with the table's column types and compared by
 * equality. Rows are then updated and deleted through EventParam conditions. A second table checks
 * that a row with a null column and a boolean survives the round trip.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.storage.EventParam
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteStorageTest {
    private val storage = SQLiteStorage(RuntimeEnvironment.getApplication())

    /**
     * Selects every row of "levelResource", or only those matching the EventParam conditions;
     * userId 2 gives just the gems row.
     */
    private fun levels(where: List<EventParam> = listOf()) =
        storage.select("levelResource", LevelResource.getColumnsTypes(), where)

    @Test
    fun insertsSelectsUpdatesAndDeletesRows() {
        val gold = LevelResource(userId = 1, type = LevelResourceType.Earned, name = "gold", amount = 5)
        val gems = LevelResource(userId = 2, type = LevelResourceType.Bought, name = "gems", amount = 50)
        storage.insert("levelResource", gold)
        storage.insert("levelResource", gems)
        // The expected list puts gold before gems, so the test relies on rows coming back in
        // insertion order.
        assertEquals(listOf(gold, gems), levels())
        assertEquals(listOf(gems), levels(listOf(EventParam("userId", SqlValue.Long(2)))))

        // The update matches the gold row and sets its amount to 7, while gems keeps 50.
        storage.update("levelResource", gold, listOf(EventParam("amount", SqlValue.Long(7))))
        assertEquals(7L, (levels().first() as LevelResource).amount)

        // With RemoverPattern.Less, rows whose amount is below 10 are deleted: gold at 7 goes and
        // gems at 50 stays, so the count is 1.
        val deleted = storage.delete("levelResource", listOf(EventParam("amount", SqlValue.Long(10))), RemoverPattern.Less)
        assertEquals(1, deleted)
        assertEquals(listOf(gems), levels())

        // completionDate is null and isTesting is true; the select must return an equal object, so
        // both survive storage.
        val experiment = AbTestsExperiment(projectId = 1, experimentId = 7, creationDate = 1, updateDate = 2,
            completionDate = null, isTesting = true, parameters = "{}", conditions = "{}")
        storage.insert("abTestExperiments", experiment)
        assertEquals(listOf(experiment), storage.select("abTestExperiments", AbTestsExperiment.columnsTypes))
    }
}
