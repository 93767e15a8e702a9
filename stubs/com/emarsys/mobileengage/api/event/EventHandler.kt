// Stand-in for the Emarsys SDK, which no registry we reach serves: only the members that the plugin and its tests call.
package com.emarsys.mobileengage.api.event

import android.content.Context
import org.json.JSONObject

interface EventHandler {
    fun handleEvent(context: Context, eventName: String, payload: JSONObject?)
}
