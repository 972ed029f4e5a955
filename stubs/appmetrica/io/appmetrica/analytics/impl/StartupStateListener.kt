// Stand-in for the outside library's type, written from its callers.
package io.appmetrica.analytics.impl

fun interface StartupStateListener {
    fun onStartupStateChanged(startupState: StartupState)
}
