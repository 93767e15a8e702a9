// Stand-in for the Emarsys SDK, which no registry we reach serves: only the members that the plugin and its tests call.
// It does what a device can do without the Emarsys servers: it keeps the requests it would send and
// the handlers it is given, and reads the hardware id and notification settings from the device.
package com.emarsys

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.emarsys.config.EmarsysConfig
import com.emarsys.mobileengage.api.event.EventHandler
import com.emarsys.mobileengage.api.push.NotificationInformationListener
import org.json.JSONObject
import java.util.UUID

object Emarsys {
    private const val TAG = "Emarsys"

    lateinit var config: Config
        private set
    /** The requests that the SDK would send to its servers, oldest first. */
    val requests = mutableListOf<JSONObject>()
    val push = Push()
    val inApp = EventHandlerApi()
    val geofence = EventHandlerApi()
    val onEventAction = OnEventAction()

    fun setup(emarsysConfig: EmarsysConfig) {
        config = Config(emarsysConfig)
    }

    fun trackCustomEvent(eventName: String, eventAttributes: Map<String, String>?) =
        send(JSONObject().put("eventName", eventName).put("eventAttributes", eventAttributes?.let { JSONObject(it) }))

    fun setContact(contactFieldId: Int, contactFieldValue: String) =
        send(JSONObject().put("contactFieldId", contactFieldId).put("contactFieldValue", contactFieldValue))

    fun clearContact() = send(JSONObject().put("clearContact", true))

    private fun send(request: JSONObject) {
        Log.i(TAG, "request: $request")
        requests.add(request)
    }

    class Config(val emarsysConfig: EmarsysConfig) {
        private val context: Context get() = emarsysConfig.application
        val sdkVersion = "stand-in"

        /** Made once and kept in the app's SharedPreferences. */
        val hardwareId: String
            get() {
                val preferences = context.getSharedPreferences("emarsys", Context.MODE_PRIVATE)
                return preferences.getString("hardwareId", null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString("hardwareId", it).apply() }
            }

        val notificationSettings: NotificationSettings
            get() = NotificationSettings(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }

    class NotificationSettings(manager: NotificationManager) {
        val areNotificationsEnabled = manager.areNotificationsEnabled()
        val importance = manager.importance
        val channelSettings = manager.notificationChannels.map {
            ChannelSettings(it.id, it.importance, it.canBypassDnd(), it.canShowBadge(), it.shouldShowLights(), it.shouldVibrate())
        }
    }

    class ChannelSettings(
        val channelId: String,
        val importance: Int,
        val isCanBypassDnd: Boolean,
        val isCanShowBadge: Boolean,
        val isShouldShowLights: Boolean,
        val isShouldVibrate: Boolean
    )

    class Push {
        /** No push service runs here, so no token arrives unless a test sets one. */
        var pushToken: String? = null
        var notificationHandler: EventHandler? = null
            private set
        var silentMessageHandler: EventHandler? = null
            private set
        var informationListener: NotificationInformationListener? = null
            private set
        var silentInformationListener: NotificationInformationListener? = null
            private set

        fun setNotificationEventHandler(handler: EventHandler) { notificationHandler = handler }
        fun setSilentMessageEventHandler(handler: EventHandler) { silentMessageHandler = handler }
        fun setNotificationInformationListener(listener: NotificationInformationListener) { informationListener = listener }
        fun setSilentNotificationInformationListener(listener: NotificationInformationListener) { silentInformationListener = listener }
    }

    class EventHandlerApi {
        var handler: EventHandler? = null
            private set

        fun setEventHandler(handler: EventHandler) { this.handler = handler }
    }

    class OnEventAction {
        var handler: EventHandler? = null
            private set

        fun setOnEventActionEventHandler(handler: EventHandler) { this.handler = handler }
    }
}
