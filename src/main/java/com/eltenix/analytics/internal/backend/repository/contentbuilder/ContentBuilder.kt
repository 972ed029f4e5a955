/*
 * Turns a JSON body and the current Identifiers into request content by pairing the body with a
 * header map and the compressor. getContent first builds the headers through putHeaders, then
 * hands body, headers and compressor to RequestContent. The map is rebuilt on every call, so it
 * reflects the identifiers passed at that moment.
 */
package com.eltenix.analytics.internal.backend.repository.contentbuilder

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.datacompression.IDataCompressor

internal class ContentBuilder(private val dataCompressor: IDataCompressor) :
    IContentBuilder {

    override fun getContent(json: String, ids: Identifiers): IRequestContent {
        val headers = putHeaders(ids)
        return RequestContent(json, headers, dataCompressor)
    }

    private fun putHeaders(ids: Identifiers): Map<String, String> {
        // LinkedHashMap keeps insertion order, so the device id header comes first and the
        // encoding marker always comes last.
        val headers: MutableMap<String, String> = LinkedHashMap()
        // The device id is always written; each later identifier is added only when non-null, so
        // an absent id leaves out its header instead of sending an empty value.
        headers[KEY_DEVICE_ID] = ids.deviceId
        if (ids.previousDeviceId != null) {
            headers[KEY_PREVIOUS_DEVICE_ID] = ids.previousDeviceId
        }
        if (ids.userId != null) {
            headers[KEY_USER_ID] = ids.userId
        }
        if (ids.previousUserId != null) {
            headers[KEY_PREVIOUS_USER_ID] = ids.previousUserId
        }
        if (ids.eltenixId != null) {
            // Numeric ids are sent as their decimal text, so 42L becomes "42".
            headers[KEY_BACKEND_DEVICE_ID] = ids.eltenixId.toString()
        }
        if (ids.crossPlatformEltenixId != null) {
            headers[KEY_BACKEND_CROSS_PLATFORM_ID] = ids.crossPlatformEltenixId.toString()
        }
        if (ids.eltenixIdTimestamp != null) {
            headers[KEY_ID_TIMESTAMP] = ids.eltenixIdTimestamp.toString()
        }
        if (ids.platformKey != null) {
            headers[KEY_PLATFORM_KEY] = ids.platformKey
        }
        headers[encoding] = "base64"
        return headers
    }

    internal companion object {
        /**
         * These four keys are visible within the module, while the backend id keys below stay
         * private to this class.
         */
        const val KEY_DEVICE_ID = "DeviceId"
        const val KEY_PREVIOUS_DEVICE_ID = "PreviousDeviceId"
        const val KEY_USER_ID = "UserId"
        const val KEY_PREVIOUS_USER_ID = "PreviousUserId"
        const val KEY_PLATFORM_KEY = "PlatformKey"
        private const val KEY_BACKEND_DEVICE_ID = "EltenixId"
        private const val KEY_BACKEND_CROSS_PLATFORM_ID = "CrossPlatformEltenixId"
        private const val KEY_ID_TIMESTAMP = "EltenixIdTimestamp"
        private const val encoding = "X-Id-Encoding"
    }
}
