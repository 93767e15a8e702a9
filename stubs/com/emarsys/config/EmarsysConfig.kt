// Stand-in for the Emarsys SDK, which no registry we reach serves: only the members that the plugin and its tests call.
package com.emarsys.config

import android.app.Application

class EmarsysConfig(val application: Application, val applicationCode: String?, val merchantId: String?) {
    class Builder {
        private lateinit var application: Application
        private var applicationCode: String? = null
        private var merchantId: String? = null

        fun application(application: Application) = apply { this.application = application }
        fun applicationCode(applicationCode: String?) = apply { this.applicationCode = applicationCode }
        fun merchantId(merchantId: String?) = apply { this.merchantId = merchantId }
        fun build() = EmarsysConfig(application, applicationCode, merchantId)
    }
}
