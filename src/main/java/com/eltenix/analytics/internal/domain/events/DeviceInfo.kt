/*
 * Holds one snapshot of a device's OS, display, time zone offset, ad-tracking state and
 * identifiers as an IEncodable record with code "di", and renders it two ways: json builds a
 * JSONObject string and toString builds a tab-indented multi-line dump. Both renderings leave out
 * null optional ids and any advertising id that isInvalidAdvertisingId rejects. equals and
 * hashCode are written by hand over the same sixteen constructor properties and leave out
 * timestamp, so two snapshots of an unchanged device compare equal even when taken at different
 * times.
 */
package com.eltenix.analytics.internal.domain.events

import com.eltenix.analytics.internal.utils.isInvalidAdvertisingId
import org.json.JSONObject

internal data class DeviceInfo(
        val osVersion: String,
        val os: String,
        val displayPpi: Int,
        val displayResolution: String,
        val displayDiagonal: Double,
        val manufacturer: String,
        val model: String,
        val timeZoneOffset: Int,
        val rooted: Int,
        val isLimitAdTrackingEnabled: Boolean,
        val userAgent: String,
        var androidId: String? = null,
        val advertisingId: String?,
        val uuid: String,
        var instanceId: String? = null,
        var deviceType : Int) : IEncodable {

    override val code: String = "di"
    /**
     * Set once when the instance is built, in milliseconds since the epoch; because it sits
     * outside the constructor, the data-class copy() gives each copy a new timestamp, and equals
     * and hashCode ignore it.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfo) return false

        if (osVersion != other.osVersion) return false
        if (os != other.os) return false
        if (displayPpi != other.displayPpi) return false
        if (displayResolution != other.displayResolution) return false
        // compareTo is used instead of != on the doubles, so NaN equals NaN and 0.0 differs from
        // -0.0, which matches how Double.hashCode in hashCode treats those values.
        if (displayDiagonal.compareTo(other.displayDiagonal) != 0) return false
        if (manufacturer != other.manufacturer) return false
        if (model != other.model) return false
        if (timeZoneOffset != other.timeZoneOffset) return false
        if (rooted != other.rooted) return false
        if (isLimitAdTrackingEnabled != other.isLimitAdTrackingEnabled) return false
        if (userAgent != other.userAgent) return false
        // androidId and instanceId are var, so assigning them after the object has been stored in
        // a hash-based collection changes its equality and hash.
        if (androidId != other.androidId) return false
        if (advertisingId != other.advertisingId) return false
        if (uuid != other.uuid) return false
        if (instanceId != other.instanceId) return false
        return deviceType == other.deviceType
    }

    /**
     * Builds a new JSONObject on every read, so the result is never cached; optional ids are added
     * only when non-null, which makes the key absent rather than holding null, and timestamp is
     * written even though equality ignores it.
     */
    override val json: String get() {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("osVersion", osVersion)
            accumulate("os", os)
            accumulate("displayPpi", displayPpi)
            accumulate("displayResolution", displayResolution)
            accumulate("displayDiagonal", displayDiagonal)
            accumulate("manufacturer", manufacturer)
            accumulate("model", model)
            accumulate("timeZoneOffset", timeZoneOffset)
            accumulate("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled)
            accumulate("userAgent", userAgent)
            if (androidId != null) {
                accumulate("androidId", androidId)
            }
            // An advertising id that isInvalidAdvertisingId flags is dropped from the output.
            // equals and hashCode still use the raw value.
            if (advertisingId != null && !(advertisingId.isInvalidAdvertisingId())) {
                accumulate("advertisingId", advertisingId)
            }
            accumulate("uuid", uuid)
            if (instanceId != null) {
                accumulate("instanceId", instanceId)
            }
            accumulate("deviceType", deviceType)
        }.toString()
    }

    override fun hashCode(): Int {
        // Folds the same fields as equals, in the same order, with the usual 31 multiplier, so
        // equal objects always hash equally; timestamp stays out here too.
        var result = osVersion.hashCode()
        result = 31 * result + os.hashCode()
        result = 31 * result + displayPpi
        result = 31 * result + displayResolution.hashCode()
        result = 31 * result + displayDiagonal.hashCode()
        result = 31 * result + manufacturer.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + timeZoneOffset
        result = 31 * result + rooted
        result = 31 * result + if (isLimitAdTrackingEnabled) 1 else 0
        result = 31 * result + userAgent.hashCode()
        // The !! is needed because androidId is a var property, which Kotlin will not smart-cast
        // after a null check; advertisingId is a val and needs none.
        result = 31 * result + if (androidId != null) androidId!!.hashCode() else 0
        result = 31 * result + if (advertisingId != null) advertisingId.hashCode() else 0
        result = 31 * result + uuid.hashCode()
        result = 31 * result + if (instanceId != null) instanceId!!.hashCode() else 0
        result = 31 * result + deviceType
        return result
    }

    override fun toString(): String {
        // Produces a log-style dump that starts with a line break, then gives one tab-indented
        // "name: value" line per field written.
        val stringBuffer = StringBuffer()

        stringBuffer.append("\n\t code: " + code + "\n")
        stringBuffer.append("\t timestamp: " + timestamp + "\n")
        stringBuffer.append("\t osVersion: " + osVersion + "\n")
        stringBuffer.append("\t os: " + os + "\n")
        stringBuffer.append("\t displayPpi: " + displayPpi + "\n")
        stringBuffer.append("\t displayResolution: " + displayResolution + "\n")
        stringBuffer.append("\t displayDiagonal: " + displayDiagonal + "\n")
        stringBuffer.append("\t manufacturer: " + manufacturer + "\n")
        stringBuffer.append("\t model: " + model + "\n")
        stringBuffer.append("\t timeZoneOffset: " + timeZoneOffset + "\n")
        stringBuffer.append("\t isLimitAdTrackingEnabled: " + isLimitAdTrackingEnabled + "\n")
        stringBuffer.append("\t userAgent: " + userAgent + "\n")
        if (androidId != null)
            stringBuffer.append("\t androidId: " + androidId + "\n")
        // Uses the same omission rules as json.
        if (advertisingId != null && !(advertisingId.isInvalidAdvertisingId()))
            stringBuffer.append("\t advertisingId: " + advertisingId + "\n")
        stringBuffer.append("\t uuid: " + uuid + "\n")
        if (instanceId != null)
            stringBuffer.append("\t instanceId: " + instanceId + "\n")
        stringBuffer.append("\t deviceType: " + deviceType + "\n")

        return stringBuffer.toString()
    }
}
