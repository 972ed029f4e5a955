/*
 * Decides whether the device looks rooted from three checks: a test-keys build tag, an su binary
 * at one of several fixed paths, and which finding su. The checks short-circuit in that order, and
 * an exception escaping them yields false rather than propagating.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

internal class Root {
    companion object {
        fun isDeviceRooted(): Boolean {
            try {
                // Because of short-circuiting, the which process starts only when neither the tag
                // check nor the file check matched.
                return checkRootMethod1() || checkRootMethod2() || checkRootMethod3()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        private fun checkRootMethod1(): Boolean {
            val buildTags = Build.TAGS
            // Build.TAGS can be null, so the null test comes first; a tag string such as
            // release-keys gives false.
            return buildTags != null && buildTags.contains("test-keys")
        }

        private fun checkRootMethod2(): Boolean {
            try {
                val paths: Array<String> = arrayOf(
                    "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                    "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"
                )
                for (path: String in paths) {
                    if (File(path).exists()) return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }

        private fun checkRootMethod3(): Boolean {
            val executeSuList = ArrayList<String>()
            val process: Process
            try {
                // If the which binary can't be launched, exec throws and the check reports not
                // rooted.
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            } catch (e: Exception) {
                return false
            }
            try {
                BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                    while (true) {
                        val line = reader.readLine()
                        if (line == null) break
                        executeSuList.add(line)
                    }
                }
                // Rooted only when which found su and printed its path.
                return executeSuList.isNotEmpty()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            } finally {
                // Runs on both return paths, so the child process is destroyed once its output has
                // been read.
                process.destroy()
            }
        }
    }
}
