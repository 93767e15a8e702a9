/*
 * Tests that drive the plugin as a page would, through the plugin manager of a HostActivity whose
 * web view queues every PluginResult. send dispatches an action with JSON-array arguments, and
 * reply takes the next queued result and formats it as "STATUS: message". Emarsys.requests records
 * what the plugin asked the SDK to send, so tests read its last entry. A test can replace the host
 * after editing meta-data, so that a fresh plugin reads the new values.
 */
package com.tt

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import com.emarsys.Emarsys
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** Each action goes in as a page's cordova.exec does, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner::class)
class CordovaPluginEmarsysMobileEngageTest {
    /**
     * setup runs the activity's create, start and resume, so each call builds a new web view and
     * plugin manager.
     */
    private fun newHost() = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * This is a var because setAndClearContact swaps in new hosts after changing the meta-data.
     */
    private var host = newHost()
    private val service = "CordovaPluginEmarsysMobileEngage"

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * The callback id is the service name plus the action. The host queues results without looking
     * at the id, so calls that repeat an id still each get their reply.
     */
    private fun send(action: String, args: String = "[]") =
        host.webView.pluginManager.exec(service, action, "$service$action", args)

    /**
     * status is an ordinal of PluginResult.Status; for example, 1 gives "OK". The result is null
     * if nothing arrives within five seconds.
     */
    private fun reply(): String? = host.results.poll(5, TimeUnit.SECONDS)?.let {
        "${PluginResult.Status.values()[it.status]}: ${it.strMessage}"
    }

    /**
     * This only fits actions that reply at once. Permission requests and listeners use send and
     * reply separately.
     */
    private fun exec(action: String, args: String = "[]"): String? {
        send(action, args)
        return reply()
    }

    @Test
    fun trackCustomEventTakesOnlyAFlatStringMap() {
        // The attributes arrive as a JSON string in the second argument.
        assertEquals("OK: Custom Event successfully executed", exec("trackCustomEvent", """["buy", "{\"item\":\"shoe\"}"]"""))
        assertEquals("""{"eventName":"buy","eventAttributes":{"item":"shoe"}}""", Emarsys.requests.last().toString())
        assertEquals("OK: Custom Event successfully executed", exec("trackCustomEvent", """["open", null]"""))
        // A null attribute string leaves eventAttributes out, because JSONObject.put with a null
        // value stores no key.
        assertEquals("""{"eventName":"open"}""", Emarsys.requests.last().toString())
        // A nested object is not a string value, so the call fails.
        assertTrue(exec("trackCustomEvent", """["buy", "{\"item\":{\"id\":1}}"]""")!!.startsWith("ERROR: "))
        // The last request is still the earlier one, which shows the failed call sent nothing.
        assertEquals("""{"eventName":"open"}""", Emarsys.requests.last().toString())
    }

    @Test
    fun setAndClearContact() {
        assertEquals("OK: contact successfully set.", exec("setContact", """["ada@example.com"]"""))
        assertEquals("""{"contactFieldId":3,"contactFieldValue":"ada@example.com"}""", Emarsys.requests.last().toString())
        assertEquals("OK: contact successfully cleared.", exec("clearContact"))
        assertEquals("""{"clearContact":true}""", Emarsys.requests.last().toString())
        // This edits the host package's own meta-data, and a new host is built after each edit so
        // its plugin reads the change.
        val appInfo = shadowOf(host.packageManager).getInternalMutablePackageInfo(host.packageName).applicationInfo!!
        appInfo.metaData.remove("emarsys_mobile_engage_contact_field_id")
        host = newHost()
        assertEquals("ERROR: setContact contactFieldId not set on Initialize!", exec("setContact", """["bob@example.com"]"""))
        appInfo.metaData = null
        host = newHost()
        assertEquals("ERROR: setContact contactFieldId not set on Initialize!", exec("setContact", """["bob@example.com"]"""))
        // Neither failed setContact call reached the SDK.
        assertEquals("""{"clearContact":true}""", Emarsys.requests.last().toString())
    }

    @Test
    fun getHardwareIdGivesTheSameIdEachTime() {
        val first = exec("getHardwareId")!!
        // Beyond the four-character "OK: " prefix, the length check demands a real id.
        assertTrue(first.startsWith("OK: ") && first.length > 10)
        // The id is kept in SharedPreferences, so the second call returns the same one.
        assertEquals(first, exec("getHardwareId"))
    }

    @Test
    fun addedChannelsAreSeenByNotificationStatusAndInitialize() {
        val channels = """[[{"id":"news","name":"News","description":"Daily","importance":3},
            {"id":"deals","name":"Deals","description":"Offers","importance":4}]]"""
        assertEquals("OK: addNotificationChannels channels successfully added.", exec("addNotificationChannels", channels))
        val manager = host.getSystemService(NotificationManager::class.java)!!
        assertEquals("Offers", manager.getNotificationChannel("deals").description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("news").importance)
        // pushTokenReceived is false because no token has been set on Emarsys.push.
        assertEquals("""OK: {"pushTokenReceived":false,"android":{"notificationsAreEnabled":true}}""", exec("notificationStatus"))
        ShadowLog.clear()
        assertEquals("OK: initialized", exec("initialize"))
        val logs = ShadowLog.getLogsForTag("EmarsysMobileEngage").map { it.msg }
        // The padding spaces are part of each logged message.
        assertTrue(logs.containsAll(listOf("initialize -       channelId: news", "initialize -       channelId: deals")))
    }

    /** Android takes one permission request per activity until its result is dispatched, so one a test. */
    private fun askForPush(answer: Int): String? {
        // The reply only comes after the permission answer is dispatched, so it is read later.
        send("registerForPushNotifications")
        // Robolectric keeps the last permission request; it must ask for POST_NOTIFICATIONS alone.
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // This hands the answer to the activity as the system would, which lets the plugin reply.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
        return reply()
    }

    @Test
    fun registerForPushNotificationsDenied() {
        assertEquals("ERROR: permission not granted", askForPush(PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun registerForPushNotificationsGrantedThenAlreadyGranted() {
        assertEquals("OK: OK", askForPush(PackageManager.PERMISSION_GRANTED))
        // With the permission granted to the app, the next call replies without asking again.
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("OK: permission already granted", exec("registerForPushNotifications"))
    }

    @Test
    fun startListeningGetsDeepLinksFromTheSdk() {
        send("startListening")
        // A page reload calls it again: each event must still arrive once.
        send("startListening")
        // The in-app handler is the application (see the application test), so events reach the
        // plugin only through what startListening subscribed.
        val handler = Emarsys.inApp.handler!!
        // A non-DeepLink event must produce no result.
        handler.handleEvent(host, "AppEvent", JSONObject("""{"name":"other"}"""))
        handler.handleEvent(host, "DeepLink", JSONObject("""{"url":"offers"}"""))
        assertEquals("""OK: {"type":"DeepLink","payload":{"url":"offers"}}""", reply())
        // If a second result arrived here, the repeated startListening would have delivered the
        // event twice.
        assertNull(host.results.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun unknownActionIsAnError() {
        val plugin = host.webView.pluginManager.getPlugin(service)
        // Calling execute directly skips PluginManager. The unknown action returns false, and its
        // error still reaches the queue through the callback context.
        assertFalse(plugin.execute("nope", JSONArray(), CallbackContext("unknown", host.webView)))
        assertEquals("ERROR: Invalid action", reply())
    }
}
