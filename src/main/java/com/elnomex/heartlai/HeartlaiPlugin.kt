/*
 * Connects a Flutter engine to the camera SDK. On engine attach it opens one method channel and
 * three event channels ("common", "status", "search"), each with its own handler; it then sets up
 * the native client and starts the bridge service. On engine detach it clears those handlers and
 * frees the native client. The live and playback platform views are registered on the first
 * activity attach, and each later attach only hands the existing factories the new activity and
 * lifecycle. onAttachedToEngine must run before any activity callback, because those callbacks
 * read flutterPluginBinding.
 */
package com.elnomex.heartlai

import android.content.Intent

import com.heartlai.ipc.BridgeService
import com.heartlai.ipc.JniClient
import com.elnomex.heartlai.impl.CommonHandlerImpl
import com.elnomex.heartlai.impl.MethodCallHandlerImpl
import com.elnomex.heartlai.impl.SearchHandlerImpl
import com.elnomex.heartlai.impl.StatusHandlerImpl
import com.elnomex.heartlai.widget.PlayBackViewFactory
import com.elnomex.heartlai.widget.RealTimeViewFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

class HeartlaiPlugin : FlutterPlugin, ActivityAware {
    /**
     * Kept from onAttachedToEngine so that onAttachedToActivity can reach the binary messenger and
     * the platform view registry.
     */
    private lateinit var flutterPluginBinding: FlutterPluginBinding
    private lateinit var channel: MethodChannel
    private lateinit var commonChannel: EventChannel
    private lateinit var statusChannel: EventChannel
    private lateinit var searchChannel: EventChannel
    /**
     * Assigned only on the first activity attach, so its isInitialized state shows whether both
     * view factories have already been registered.
     */
    private lateinit var realTimeViewFactory: RealTimeViewFactory
    private lateinit var playBackViewFactory: PlayBackViewFactory

    init {
        Timber.d("init")
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        Timber.d("onAttachedToEngine")

        this.flutterPluginBinding = flutterPluginBinding

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "heartlai")
        channel.setMethodCallHandler(MethodCallHandlerImpl())

        commonChannel = EventChannel(flutterPluginBinding.binaryMessenger, "common")
        commonChannel.setStreamHandler(CommonHandlerImpl())

        statusChannel = EventChannel(flutterPluginBinding.binaryMessenger, "status")
        statusChannel.setStreamHandler(StatusHandlerImpl())

        searchChannel = EventChannel(flutterPluginBinding.binaryMessenger, "search")
        searchChannel.setStreamHandler(SearchHandlerImpl())

        // Runs on every engine attach in this order: init, pPPPInitial with "heartlai", then
        // network detection; JniClient.free in onDetachedFromEngine is its counterpart.
        JniClient.init()
        JniClient.pPPPInitial("heartlai")
        JniClient.pPPPNetworkDetect()

        val context = flutterPluginBinding.applicationContext
        // Uses the application context, so starting the service does not depend on any activity
        // being present.
        context.startService(Intent(context, BridgeService::class.java))
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        Timber.d("onDetachedFromEngine")

        // Passing null detaches the handler instances, so Dart calls and stream subscriptions no
        // longer reach them after the engine is gone.
        channel.setMethodCallHandler(null)
        commonChannel.setStreamHandler(null)
        statusChannel.setStreamHandler(null)
        searchChannel.setStreamHandler(null)

        JniClient.free()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Timber.d("onAttachedToActivity")

        val binaryMessenger = flutterPluginBinding.binaryMessenger
        // The cast assumes the embedding supplies a HiddenLifecycleReference; any other lifecycle
        // type would throw ClassCastException here.
        val lifecycleReference = binding.lifecycle as HiddenLifecycleReference

        // The registry refuses a view type that is registered already, so a later attach hands the
        // registered factories the new activity and lifecycle.
        if (::realTimeViewFactory.isInitialized) {
            realTimeViewFactory.activity = binding.activity
            realTimeViewFactory.lifecycle = lifecycleReference.lifecycle
            playBackViewFactory.activity = binding.activity
            playBackViewFactory.lifecycle = lifecycleReference.lifecycle
            return
        }

        // The view type strings "real_time_view" and "play_back_view" must match the ones the Dart
        // side uses to create these platform views.
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "real_time_view",
            RealTimeViewFactory(binaryMessenger, binding.activity, lifecycleReference.lifecycle).also { realTimeViewFactory = it })

        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "play_back_view",
            PlayBackViewFactory(binaryMessenger, binding.activity, lifecycleReference.lifecycle).also { playBackViewFactory = it })
    }

    override fun onDetachedFromActivityForConfigChanges() {
        Timber.d("onDetachedFromActivityForConfigChanges")

        // Delegates to onDetachedFromActivity, which only logs, so both factories keep the old
        // activity until the reattach replaces it.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Timber.d("onReattachedToActivityForConfigChanges")

        // Hands both view factories the recreated activity.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        Timber.d("onDetachedFromActivity")

    }
}
