/*
 * Forwards JSON callbacks from the bridge service to the "common" event stream. onListen stores
 * the sink and registers this object with the service. Each callback then posts a map holding did
 * and json to the main thread, where the sink is called.
 */
package com.elnomex.heartlai.impl

import android.os.Handler
import android.os.Looper

import com.heartlai.ipc.BridgeService

import io.flutter.plugin.common.EventChannel

import timber.log.Timber

class CommonHandlerImpl : EventChannel.StreamHandler, BridgeService.SHIXCOMMONInterface {
    var events: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Timber.d("onListen arguments: $arguments")

        this.events = events
        BridgeService.addSHIXCOMMONInterface(this)
    }

    override fun onCancel(arguments: Any?) {
        Timber.d("onCancel arguments: $arguments")

        // Passing null clears the service's registration, so no further JSON callbacks reach this
        // handler.
        BridgeService.addSHIXCOMMONInterface(null)
    }

    override fun CallBackSHIXJasonCommon(did: String?, json: String?) {
        Timber.d("CallBackSHIXJasonCommon did: $did, json: $json")

        // Posting to the main looper puts every sink call on the main thread; if no sink has been
        // stored, the event is dropped.
        handler.post {
            events?.success(mapOf("did" to did, "json" to json))
        }
    }
}
