/*
 * Robolectric tests for the Application subclass's startup: from the manifest meta-data it
 * configures the Emarsys SDK, registers itself as every handler and listener the SDK takes, and
 * starts Koin with an EventBus. Robolectric has already run onCreate once before each test, so
 * tests that run it again stop Koin first and edit the package's meta-data before the call.
 */
package com.tt

import com.emarsys.Emarsys
import com.emarsys.mobileengage.api.push.NotificationInformation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CordovaPluginEmarsysMobileEngageApplicationTest {
    /**
     * Robolectric creates and starts this application before the test body, so its first onCreate
     * has already read the unmodified manifest.
     */
    private val app = RuntimeEnvironment.getApplication() as CordovaPluginEmarsysMobileEngageApplication
    /**
     * The getter fetches the package info on every access, so after metaData is set to null later
     * reads see that. Edits made here are what the app reads when onCreate runs again.
     */
    private val appInfo get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
    private val metaData get() = appInfo.metaData

    @After
    fun tearDown() {
        // Koin refuses a second start while one is running, so each test's start must be undone.
        stopKoin()
    }

    private fun logged(message: String) =
        ShadowLog.getLogsForTag("CordovaPluginEmarsysMobileEngageApplication").any { it.msg == message }

    @Test
    fun startSetsUpTheSdkFromTheManifestAndRegistersItself() {
        val config = Emarsys.config.emarsysConfig
        assertSame(app, config.application)
        assertEquals("EMS11-C3FD3", config.applicationCode)
        assertNull(config.merchantId)
        // With the manifest's log level, onCreate logs contact field id 3.
        assertTrue(logged("onCreate - contactFieldId: 3"))
        listOf(Emarsys.inApp.handler, Emarsys.push.notificationHandler, Emarsys.push.silentMessageHandler,
            Emarsys.push.informationListener, Emarsys.push.silentInformationListener,
            Emarsys.geofence.handler, Emarsys.onEventAction.handler).forEach { assertSame(app, it) }
        assertNotNull(GlobalContext.get().getOrNull<EventBus>())
    }

    @Test
    fun merchantIdIsKeptAndOnlyExactDebugLevelsDumpTheState() {
        stopKoin()
        metaData.putString("emarsys_mobile_engage_merchant_id", "M-42")
        // "Debug" differs only in case from a level that dumps the state, and the test expects no
        // dump for it.
        metaData.putString("emarsys_mobile_engage_log_level", "Debug")
        // Clearing here means the check below sees only this second onCreate, not the first start.
        ShadowLog.clear()
        app.onCreate()
        assertEquals("M-42", Emarsys.config.emarsysConfig.merchantId)
        assertFalse(logged("onCreate - contactFieldId: 3"))
    }

    @Test
    fun missingApplicationCodeSetsNothingUp() {
        stopKoin()
        metaData.remove("emarsys_mobile_engage_application_code")
        app.onCreate()
        assertTrue(logged("onCreate - No Application Code provided!"))
        // Without an application code, onCreate returns before Koin is started.
        assertNull(GlobalContext.getOrNull())
        // A meta-data bundle that is missing entirely must take the same path as a missing key.
        appInfo.metaData = null
        ShadowLog.clear()
        app.onCreate()
        assertTrue(logged("onCreate - No Application Code provided!"))
    }

    @Test
    fun notificationInformationLogsTheCampaignId() {
        // The listener is the app itself, so this calls its callback directly.
        Emarsys.push.informationListener!!.onNotificationInformationReceived(NotificationInformation("campaign-7"))
        assertTrue(logged("onNotificationInformationReceived: campaignId: campaign-7"))
    }
}
