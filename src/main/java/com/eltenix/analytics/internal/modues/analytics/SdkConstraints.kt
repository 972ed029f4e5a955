/*
 * Mutable process-wide values in a companion object that any caller can overwrite.
 */
package com.eltenix.analytics.internal.modues.analytics

class SdkConstraints {
    companion object {

        var sdkVersion: String = "2.6.0"
        var abConfigWaiting = 0.0
        var abGroupWaiting = 10.0
    }
}
