/*
 * Streams connection status from the bridge service to the "status" event stream. onListen stores
 * the sink and adds this object to the service's client listeners, and onCancel removes that same
 * instance. Only BSMsgNotifyData reaches Dart, as a map of did, statusType and status posted to
 * the main thread. The other three interface callbacks are left empty.
 */
package com.elnomex.heartlai.impl

import android.os.Handler
import android.os.Looper

import com.heartlai.ipc.BridgeService

import io.flutter.plugin.common.EventChannel

import timber.log.Timber

class StatusHandlerImpl : EventChannel.StreamHandler, BridgeService.IpcamClientInterface {
    var events: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Timber.d("onListen arguments: $arguments")

        this.events = events
        BridgeService.addIpcamClientInterface(this)
    }

    override fun onCancel(arguments: Any?) {
        Timber.d("onCancel arguments: $arguments")

        // Unlike the other handlers, which clear a single slot with null, this removes this exact
        // instance from the service.
        BridgeService.removeIpcClientInterface(this)
    }

    override fun BSMsgNotifyData(
        did: String?,
        statusType: Int,
        status: Int,
    ) {
        Timber.d("BSMsgNotifyData did: $did statusType: $statusType status: $status")

        handler.post {
            // The status values are passed through unchanged, so the Dart side interprets
            // statusType and status itself.
            events?.success(mapOf("did" to did, "statusType" to statusType, "status" to status))
        }
    }

    /**
     * Required by the listener interface; snapshot data is received but neither stored nor
     * forwarded.
     */
    override fun BSSnapshotNotify(
        did: String?,
        data: ByteArray?,
        size: Int,
    ) {
        // not handled by flutter
    }

    override fun callBackUserParams(
        did: String?,
        user1: String?,
        pwd1: String?,
        user2: String?,
        pwd2: String?,
        strName: String?,
        strOEMInfo: String?,
    ) {
        // not handled by flutter
    }

    override fun callBackConnectLook(
        did: String?,
        result: Int,
        msgType: Int,
    ) {
        // not handled by flutter
    }
}
