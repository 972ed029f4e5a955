// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

import org.json.JSONObject
import java.io.File

/**
 * One JSON object kept in a file on the device; read() gives null while nothing is stored.
 */
internal class JsonFileStorage(private val file: File) {

    @Synchronized
    fun read(): JSONObject? = if (file.exists()) JSONObject(file.readText()) else null

    @Synchronized
    fun write(json: JSONObject) {
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }
}
