/*
 * Dispatches Dart method calls on the "heartlai" channel to the native client by method name. It
 * reads named arguments from the call and replies with the client's return value, or with null for
 * calls that return nothing.
 */
package com.elnomex.heartlai.impl

import android.os.Build

import com.heartlai.ipc.JniClient

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

class MethodCallHandlerImpl : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Arguments are not logged: startP2p carries the device password.
    Timber.d("onMethodCall: ${call.method}")

    // Names not listed fall through to notImplemented, so the Dart caller receives a
    // MissingPluginException instead of a result.
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "startP2p" -> {
        // call.argument returns null for a missing key, and that null is passed on to JniClient
        // unchanged.
        result.success(
          JniClient.startP2p(
            call.argument("did"),
            call.argument("user"),
            call.argument("pwd"),
            call.argument("server"),
          ),
        )
      }
      "deleteP2p" -> {
        result.success(JniClient.deleteP2p(call.argument("did")))
      }
      "startSearch" -> {
        // Replying success(null) is still needed so that the Dart future completes.
        JniClient.startSearch()
        result.success(null)
      }
      "stopSearch" -> {
        JniClient.stopSearch()
        result.success(null)
      }
      "stopP2p" -> {
        result.success(JniClient.stopP2p(call.argument("did")))
      }
      "stopAll" -> {
        JniClient.stopAll()
        result.success(null)
      }
      "transferMessage" -> {
        // When "type" is absent it defaults to 0; "did" and "cmd" get no default.
        result.success(
          JniClient.transferMessage(
            call.argument("did"),
            call.argument("cmd"),
            call.argument("type") ?: 0,
          ),
        )
      }
      else -> result.notImplemented()
    }
  }
}
