/*
 * Relays device search results from the bridge service to the "search" event stream. onListen
 * stores the sink and registers this object as the service's add-camera listener. Each result is
 * packed into a map with one key per parameter, logged, and posted to the main thread for the
 * sink.
 */
package com.elnomex.heartlai.impl

import android.os.Handler
import android.os.Looper

import com.heartlai.ipc.BridgeService

import io.flutter.plugin.common.EventChannel

import timber.log.Timber

class SearchHandlerImpl : EventChannel.StreamHandler, BridgeService.AddCameraInterface {
  var events: EventChannel.EventSink? = null
  private val handler = Handler(Looper.getMainLooper())

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    Timber.d("onListen arguments: $arguments")

    this.events = events
    BridgeService.setAddCameraInterface(this)
  }

  override fun onCancel(arguments: Any?) {
    Timber.d("onCancel arguments: $arguments")

    // Passing null to the setter replaces the registration, so search results stop arriving here.
    BridgeService.setAddCameraInterface(null)
  }

  override fun callBackSearchResultData(
    cameraType: Int,
    strMac: String?,
    strName: String?,
    strDeviceID: String?,
    strIpAddr: String?,
    port: Int
  ) {
    // The map is built on the thread that delivers the callback; only the sink call below is moved
    // to the main thread.
    val map =
      mapOf(
        "cameraType" to cameraType,
        "strMac" to strMac,
        "strName" to strName,
        "strDeviceID" to strDeviceID,
        "strIpAddr" to strIpAddr,
        "port" to port
      )

    Timber.d("callBackSearchResultData mapOf $map")

    // If nothing is listening yet, events is null and the result is discarded.
    handler.post {
      events?.success(
        map
      )
    }
  }
}
