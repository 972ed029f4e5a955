/*
 * Holds the project row for the app key and that project's device identifiers, and answers device
 * and project questions for the SDK. The applied SDK config lives in memory and as JSON in the
 * project row. Tracking and referral flags are changed in memory and then written one column at a
 * time. Device constants and resolution are read from Android once, on first request, and kept for
 * the life of the object.
 */
package com.eltenix.analytics.internal.services

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.Root
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SQLiteStorage
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.validator.Validator
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.sqrt

/**
 * The projects row of the app key, with the applied SDK config in its configuration column, and
 * the device identifiers of the project. Rows are created on first use.
 */
internal class ProjectService(
    private val context: Context,
    private val storage: SQLiteStorage,
    appKey: String,
    private val activeUserId: () -> String?
) : IProjectService {
    /**
     * Runs during construction: the row for this app key is read, or a new one is inserted. It
     * must exist before the identifiers below, which are looked up and stored by project.idKey.
     */
    private val project = storage.select(
        "projects", Project.getColumnsTypes(), listOf(EventParam("applicationKey", SqlValue.String(appKey)))
    ).firstOrNull() as Project? ?: Project(applicationKey = appKey).also { storage.insert("projects", it) }

    /**
     * On first use two separate random UUIDs are made, one as the device identifier and one as
     * uuid; they stay in the row from then on.
     */
    private var identifiers = storage.select(
        "deviceIdentifiers", DeviceIdentifiers.getColumnsTypes(), listOf(EventParam("projectId", SqlValue.Long(project.idKey)))
    ).firstOrNull() as DeviceIdentifiers? ?: DeviceIdentifiers(
        projectId = project.idKey,
        deviceIdentifier = UUID.randomUUID().toString(),
        uuid = UUID.randomUUID().toString()
    ).also { storage.insert("deviceIdentifiers", it) }

    /**
     * Starts from the configuration JSON stored in the project row, so a config applied in an
     * earlier run is in force before any new one arrives.
     */
    var config: ConfigEntry = ConfigEntry.fromJson(project.configuration)
        private set

    /**
     * Built on the first getDeviceConstants call and reused after that, so later locale or time
     * zone changes are not seen.
     */
    private val constants by lazy {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val screenSize = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // timezoneOffset is in seconds: UTC+3 gives 10800000 ms from getOffset, and dividing by
        // 1000 gives 10800. deviceType is TABLET for large and extra-large screen layouts and
        // PHONE otherwise, and odin is null when the Android id is null.
        DeviceConstants(
            deviceVersionKey = Build.VERSION.RELEASE ?: "",
            osKey = "Android",
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000,
            isRooted = Root.isDeviceRooted(),
            userAgent = System.getProperty("http.agent") ?: "",
            deviceType = if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) TABLET else PHONE,
            androidId = androidId,
            odin = androidId?.let { hexDigest("SHA-1", it) },
            language = Locale.getDefault().language
        )
    }

    private val resolution by lazy {
        val metrics = context.resources.displayMetrics
        // Diagonal in inches from pixels over dots per inch on each axis: 1080x1920 at 400 dpi
        // gives 2.7 and 4.8, and sqrt(7.29 + 23.04) is about 5.507.
        val inches = sqrt(
            Math.pow(metrics.widthPixels / metrics.xdpi.toDouble(), 2.0) +
                    Math.pow(metrics.heightPixels / metrics.ydpi.toDouble(), 2.0)
        )
        // Rounded to one decimal: 5.507 times 10 is 55.07, which rounds to 55, and 55 divided by
        // 10.0 gives 5.5.
        DeviceResolution(metrics.densityDpi, "${metrics.widthPixels}x${metrics.heightPixels}", Math.round(inches * 10) / 10.0)
    }

    override fun getAdvertisingId(): AdvertisingIdResult = AdvertisingIdResult.NoAdvertisingId

    override fun getDeviceConstants(): DeviceConstants = constants

    override fun getDeviceResolution(): DeviceResolution = resolution

    override fun getDeviceIdentifiers(): DeviceIdentifiers = identifiers

    /**
     * The in-memory identifiers are replaced first, so getDeviceIdentifiers returns the new ones,
     * and then the row is written.
     */
    fun saveDeviceIdentifiers(identifiers: DeviceIdentifiers) {
        this.identifiers = identifiers
        storage.update("deviceIdentifiers", identifiers)
    }

    override fun getDeviceOwner(): DTDPlatformOwner = DTDPlatformOwner.Google

    override fun getNumberOfCurrencies(): Int = NUMBER_OF_CURRENCIES

    /** The SHA-256 of the active user's id (the device id for the default user), lowercase hex. */
    override fun getObfuscatedAccountId(): String =
        hexDigest("SHA-256", activeUserId() ?: identifiers.deviceIdentifier)

    override fun getSDKVersion(): String = SdkConstraints.sdkVersion

    override fun getTrackingAvailable(): Boolean = project.trackingAvailable

    /**
     * The in-memory project changes first, then only this one column is written.
     */
    override fun setTrackingAvailable(trackingAvailable: Boolean) {
        project.trackingAvailable = trackingAvailable
        saveProjectValue("trackingAvailable", SqlValue.Boolean(trackingAvailable))
    }

    override fun isRefererSent(): Boolean = project.isReferralSent

    override fun setRefererSent(isRefererSent: Boolean) {
        project.isReferralSent = isRefererSent
        saveProjectValue("isReferralSent", SqlValue.Boolean(isRefererSent))
    }

    override fun isUserCounting(): Boolean = config.userCounting

    /**
     * Keeps the new config in memory and stores its JSON, so the next construction starts from it;
     * Validator is not touched until updateValidator is called.
     */
    override fun applyConfig(config: ConfigEntry) {
        this.config = config
        project.configuration = config.json
        saveProjectValue("configuration", SqlValue.String(project.configuration))
    }

    /**
     * True when devices are counted and more than one user is stored.
     */
    override fun checkIfNeedRemoveUsersData(): Boolean = !config.userCounting && storage.select(
        "users", User.getColumnsTypes(), listOf(EventParam("projectId", SqlValue.Long(project.idKey)))
    ).size > 1

    /**
     * Gives the callback the install referrer once the client reads it; other outcomes are only
     * logged.
     */
    override fun getReferrerData(callback: (String) -> Unit) {
        // A new client is made on each call. The connection is ended after a referrer arrives and
        // after each of the three failure outcomes; a disconnect or close is only logged.
        val client = ReferrerClient(context)
        client.startConnection(object : IReferrerClientListener {
            override fun onReferrerSetup(
                installReferrer: String,
                googlePlayInstantParam: Boolean,
                installBeginTimeStampSeconds: Long,
                referrerClickTimestampSeconds: Long
            ) {
                callback(installReferrer)
                client.endConnection(this)
            }

            override fun onReferrerSetupFail() = end("The install referrer could not be read")
            override fun onReferrerFeatureNotSupported() = end("The install referrer is not supported")
            override fun onReferrerServiceUnavailable() = end("The install referrer service is unavailable")
            override fun onReferrerServiceDisconnected() = Logger.debug("The install referrer service is disconnected")
            override fun onReferrerServiceConnectionClosed() = Logger.debug("The install referrer connection is closed")

            private fun end(message: String) {
                Logger.debug(message)
                client.endConnection(this)
            }
        })
    }

    override fun paramsCount(): Int = config.eventParamsCount

    override fun updateValidator() {
        // Validator.config is shared by every user of Validator, so this hands them all the config
        // last applied here.
        Validator.config = config
    }

    /**
     * Writes one column into a fresh read of the row, so the active user id kept there by the user
     * service is not overwritten.
     */
    private fun saveProjectValue(name: String, value: SqlValue) {
        val row = storage.select("projects", Project.getColumnsTypes(), listOf(EventParam("_id", SqlValue.Long(project.idKey))))
        // first() throws when no row has this id; the constructor inserted the row if it was
        // missing.
        storage.update("projects", row.first(), listOf(EventParam(name, value)))
    }

    private fun hexDigest(algorithm: String, text: String): String =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val NUMBER_OF_CURRENCIES = 100
        const val PHONE = 0
        const val TABLET = 1
    }
}
