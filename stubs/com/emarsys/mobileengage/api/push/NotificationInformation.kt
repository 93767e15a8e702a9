// Stand-in for the Emarsys SDK, which no registry we reach serves: only the members that the plugin and its tests call.
package com.emarsys.mobileengage.api.push

class NotificationInformation(val campaignId: String)

interface NotificationInformationListener {
    fun onNotificationInformationReceived(notificationInformation: NotificationInformation)
}
