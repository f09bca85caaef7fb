/*
 * Builds a RealTimeView for each Flutter platform view request, using the shared messenger,
 * activity and lifecycle plus that view's id and decoded args.
 */
package com.elnomex.heartlai.widget

import android.app.Activity
import android.content.Context

import androidx.lifecycle.Lifecycle

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

import timber.log.Timber

class RealTimeViewFactory(
    private val messenger: BinaryMessenger,
    var activity: Activity,
    var lifecycle: Lifecycle
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // args are not logged: they carry the device password.
        Timber.d("create viewId: $viewId")
        // A null args value passes the cast; any value that is not a map throws
        // ClassCastException.
        return RealTimeView(messenger, activity, lifecycle, viewId, args as Map<String, Any>?)
    }
}
