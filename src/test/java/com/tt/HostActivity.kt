package com.tt

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.PluginResult
import java.util.concurrent.LinkedBlockingQueue

/**
 * Test host: the part of Cordova's CordovaActivity that a plugin needs, with a web view that keeps
 * each PluginResult that it is handed instead of passing it on to a page.
 */
class HostActivity : AppCompatActivity() {
    val results = LinkedBlockingQueue<PluginResult>()
    lateinit var webView: CordovaWebViewImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val parser = ConfigXmlParser()
        parser.parse(this)
        // Robolectric's WebView has no service worker controller, and the splash screen belongs to
        // CordovaActivity, which this host stands in for.
        parser.preferences.set("ResolveServiceWorkerRequests", false)
        val plugins = parser.pluginEntries.filter { it.pluginClass != "org.apache.cordova.SplashScreenPlugin" }
        val cordovaInterface = CordovaInterfaceImpl(this)
        webView = object : CordovaWebViewImpl(createEngine(this, parser.preferences)) {
            override fun sendPluginResult(result: PluginResult, callbackId: String) {
                results.add(result)
            }
        }
        webView.init(cordovaInterface, plugins, parser.preferences)
        cordovaInterface.onCordovaInit(webView.pluginManager)
    }
}
