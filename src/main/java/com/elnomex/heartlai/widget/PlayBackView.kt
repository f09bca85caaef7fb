/*
 * Shows a camera's recorded playback as a Flutter platform view backed by a GL monitor. Flutter
 * calls arrive on a channel named after the view id, and they start or stop playback and audio
 * through JniClient, keyed by the did from the creation args. BridgeService hands back decoded
 * frames and PCM through the playback interface. Frames for this did are posted to the main looper
 * for the monitor, and PCM is queued into a buffer that the audio player drains while it plays.
 * Lifecycle resume and pause are forwarded to the monitor, and dispose stops playback and audio
 * before removing every registration.
 */
package com.elnomex.heartlai.widget

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.heartlai.ipc.BridgeService
import com.heartlai.ipc.JniClient
import com.heartlai.ipc.entity.CustomBuffer
import com.heartlai.ipc.entity.CustomBufferData
import com.heartlai.ipc.entity.CustomBufferHead
import com.heartlai.ipc.utils.AudioPlayer
import com.heartlai.ipc.widget.MyLiveViewGLMonitor

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import timber.log.Timber

class PlayBackView(
    messenger: BinaryMessenger,
    activity: Activity,
    private val lifecycle: Lifecycle,
    viewId: Int,
    args: Map<String, Any>?
) : PlatformView, View.OnTouchListener, MethodChannel.MethodCallHandler, DefaultLifecycleObserver, BridgeService.PlayBackInterface {

    private val handler = Handler(Looper.getMainLooper())
    private val monitor = MyLiveViewGLMonitor(activity, null)
    private val methodChannel = MethodChannel(messenger, "play_back_view_$viewId")
    /**
     * Null when args are absent or lack "did"; then only callbacks whose did is also null match,
     * and the JniClient calls receive null.
     */
    private val did = args?.get("did") as String?
    private val audioBuffer = CustomBuffer()
    private val audioPlayer = AudioPlayer(audioBuffer)

    init {
        Timber.d("init")
        monitor.setOnTouchListener(this)
        lifecycle.addObserver(this)
        methodChannel.setMethodCallHandler(this)
        // Until dispose passes null here, this view receives the playback video and audio
        // callbacks.
        BridgeService.setPlayBackInterface(this)
    }

    override fun getView(): View {
        Timber.d("getView")
        return monitor
    }

    override fun dispose() {
        Timber.d("dispose")
        // Playback and audio are stopped first, while this view is still registered; the callbacks
        // are detached after that.
        stopPlayBack()
        stopAudio()
        BridgeService.setPlayBackInterface(null)
        methodChannel.setMethodCallHandler(null)
        lifecycle.removeObserver(this)
        monitor.setOnTouchListener(null)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returning false leaves every touch unconsumed, so the monitor keeps its own touch
        // handling.
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Timber.d("onMethodCall: ${call.method} ${call.arguments}")
        when (call.method) {
            "startPlayBack" -> {
                startPlayBack(call)
                result.success(null)
            }
            "stopPlayBack" -> {
                stopPlayBack()
                result.success(null)
            }
            "startAudio" -> {
                startAudio()
                result.success(null)
            }
            "stopAudio" -> {
                stopAudio()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        Timber.d("onResume")
        monitor.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        Timber.d("onPause")
        monitor.onPause()
    }

    override fun callBackPlaybackVideoData(did: String?, videobuf: ByteArray?, h264Data: Int, len: Int, width: Int, height: Int, time: Int) {
        if (did == this.did) {
            // Posting to the main looper means the monitor is only updated on the main thread,
            // whatever thread delivers the frame.
            handler.post {
                monitor.setYuvFrameData(videobuf, width, height)
            }
        }
    }

    override fun callBackPlaybackAudioData(pcm: ByteArray?, len: Int) {
        // PCM that arrives while the player is stopped is dropped instead of building up in the
        // buffer.
        if (!audioPlayer.isAudioPlaying()) {
            return
        }
        CustomBufferData().apply {
            CustomBufferHead().apply {
                length = len
                // frame start marker expected by the audio buffer
                startcode = 16711935
                head = this
            }
            data = pcm
            audioBuffer.addData(this)
        }
    }

    private fun startPlayBack(call: MethodCall) {
        val playTime = call.argument<String>("playTime")
        // offset falls back to 0 when the argument is missing; playTime is passed on as given,
        // even when it is null.
        val offset = call.argument<Int>("offset") ?: 0
        JniClient.startPlayBack(did, playTime, offset)
    }

    private fun stopPlayBack() {
        JniClient.stopPlayBack(did)
    }

    private fun startAudio() {
        // Locked like stopAudio, so a start and a stop never interleave; clearing before the start
        // keeps stale samples from playing.
        synchronized(this) {
            audioBuffer.ClearAll()
            audioPlayer.AudioPlayStart()
        }
    }

    private fun stopAudio() {
        synchronized(this) {
            audioPlayer.AudioPlayStop()
            // The player is stopped before the buffer is cleared, so the next start begins with an
            // empty buffer.
            audioBuffer.ClearAll()
        }
    }
}
