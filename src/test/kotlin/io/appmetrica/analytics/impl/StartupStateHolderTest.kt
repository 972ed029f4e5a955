/*
 * Checks that StartupStateHolder builds its state from two stores: the stored state saved through
 * the protobuf storage factory, and the device id and hash written to the JSON device-id storage.
 * setUp initializes the services singleton for the context before each test, because getInstance
 * throws until init has been called. Listeners must receive the loaded state whether they are
 * added before or after loading.
 */
package io.appmetrica.analytics.impl

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupStateHolderTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppMetricaServices.init(context)
    }

    @Test
    fun loadsStoredStateAndDeviceIdAndTellsListeners() {
        val stored = StoredStartupState(mapOf("uuid" to "u-1"))
        // Both stores are written before the holder exists, so loadStartupState finds them.
        ProtobufStorages.getStorageFactory(StoredStartupState::class.java).create(context).save(stored)
        AppMetricaServices.getInstance().getDeviceIdStorageProvider().get().jsonStorage
            .write(JSONObject().put("device_id", "d-1").put("device_id_hash", "h-1"))
        val holder = StartupStateHolder()
        val before = mutableListOf<StartupState>()
        val after = mutableListOf<StartupState>()

        // The listener added before loading receives the state once it is loaded. The one added
        // afterwards must receive the current state when it is added, so each list holds exactly
        // one state.
        holder.addListener { before += it }
        holder.loadStartupState(context)
        holder.addListener { after += it }

        val expected = StartupState("d-1", "h-1", stored)
        assertEquals(expected, holder.getStartupState())
        assertEquals(listOf(expected), before)
        assertEquals(listOf(expected), after)
    }

    @Test
    fun nothingStoredGivesEmptyState() {
        val holder = StartupStateHolder()
        holder.loadStartupState(context)

        // With nothing stored, the device id and its hash are null and the stored state is the
        // default StoredStartupState().
        assertEquals(StartupState(null, null, StoredStartupState()), holder.getStartupState())
    }
}
