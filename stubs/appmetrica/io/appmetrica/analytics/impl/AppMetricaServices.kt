// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

import android.content.Context
import java.io.File
import java.util.function.Supplier

/**
 * Holds the services made for the app's context given to init().
 */
internal class AppMetricaServices private constructor(context: Context) {

    private val deviceIdStorage =
        DeviceIdStorage(JsonFileStorage(File(context.filesDir, "appmetrica_device_id.json")))

    fun getDeviceIdStorageProvider(): Supplier<DeviceIdStorage> = Supplier { deviceIdStorage }

    companion object {
        @Volatile
        private var instance: AppMetricaServices? = null

        fun init(context: Context) {
            instance = AppMetricaServices(context.applicationContext)
        }

        fun getInstance(): AppMetricaServices =
            instance ?: throw IllegalStateException("AppMetricaServices.init has not been called")
    }
}
