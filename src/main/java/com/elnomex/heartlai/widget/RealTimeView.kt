/*
 * Shows a camera's live stream as a Flutter platform view and handles live audio, two-way talk,
 * snapshots and recording for one device. Calls on a per-view channel go to JniClient, keyed by
 * the did, user and pwd from the creation args. BridgeService sends frames, PCM and snapshot
 * pixels back through the registered interfaces, and CustomAudioRecorder passes microphone data
 * here to be sent as talk audio. A takePic call stores an output path and a pending result;
 * onTakePic later writes the JPEG and answers that result on the main looper. Dispose stops the
 * stream, audio and talk, releases the recorder, then removes every registration.
 */
package com.elnomex.heartlai.widget

import android.app.Activity
import android.graphics.Bitmap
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
import com.heartlai.ipc.utils.CommonUtil
import com.heartlai.ipc.utils.CustomAudioRecorder
import com.heartlai.ipc.widget.MyLiveViewGLMonitor

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.File
import java.nio.ByteBuffer

import okio.buffer
import okio.sink

import timber.log.Timber

class RealTimeView(
    messenger: BinaryMessenger,
    activity: Activity,
    private val lifecycle: Lifecycle,
    viewId: Int,
    args: Map<String, Any>?
) : PlatformView, View.OnTouchListener, MethodChannel.MethodCallHandler, DefaultLifecycleObserver,
    BridgeService.IPPlayInterface, BridgeService.PlayInterface, BridgeService.TakePicInterface,
    CustomAudioRecorder.AudioRecordResult {

    private val handler = Handler(Looper.getMainLooper())
    private val monitor = MyLiveViewGLMonitor(activity, null)
    private val methodChannel = MethodChannel(messenger, "real_time_view_$viewId")
    private val did = args?.get("did") as String?
    private val user = args?.get("user") as String?
    private val pwd = args?.get("pwd") as String?
    private val audioBuffer = CustomBuffer()
    private val audioPlayer = AudioPlayer(audioBuffer)
    private val audioRecorder = CustomAudioRecorder(this)
    /**
     * Volatile because takePic writes it and onTakePic reads and clears it, and the two need not
     * run on the same thread.
     */
    @Volatile
    private var takePicPath: String? = null
    /**
     * Touched on the main thread only: onTakePic answers it through the main looper.
     */
    private var takePicResult: MethodChannel.Result? = null

    init {
        Timber.d("init")
        monitor.setOnTouchListener(this)
        lifecycle.addObserver(this)
        methodChannel.setMethodCallHandler(this)
        BridgeService.setIpPlayInterface(this)
        // Play and take-pic listeners are added rather than set, so dispose removes this exact
        // instance again.
        BridgeService.addPlayInterface(this)
        BridgeService.addTakePicInterface(this)
    }

    override fun getView(): View {
        Timber.d("getView")
        return monitor
    }

    override fun dispose() {
        Timber.d("dispose")
        stopPPPPLiveStream()
        stopAudio()
        // Talk is stopped, which sends the stop message and halts recording, before releaseTalk
        // frees the recorder.
        stopTalk()
        releaseTalk()
        BridgeService.removeTakePicInterface(this)
        BridgeService.removePlayInterface(this)
        BridgeService.setIpPlayInterface(null)
        methodChannel.setMethodCallHandler(null)
        lifecycle.removeObserver(this)
        monitor.setOnTouchListener(null)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Timber.d("onMethodCall: ${call.method} ${call.arguments}")
        when (call.method) {
            "startPPPPLiveStream" -> {
                startPPPPLiveStream(call)
                result.success(null)
            }
            "stopPPPPLiveStream" -> {
                stopPPPPLiveStream()
                result.success(null)
            }
            "takePic" -> {
                // No reply is sent here: the result stays pending until onTakePic completes it.
                takePic(call, result)
            }
            "startTalk" -> {
                startTalk()
                result.success(null)
            }
            "stopTalk" -> {
                stopTalk()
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
            "realTimeRecord" -> {
                // realTimeRecord sends its own reply, so this branch does not call result.
                realTimeRecord(call, result)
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

    override fun callBaceVideoData(did: String?, videobuf: ByteArray?, h264Data: Int, len: Int, width: Int, height: Int) {
        if (did == this.did) {
            handler.post {
                monitor.setYuvFrameData(videobuf, width, height)
            }
        }
    }

    /**
     * H.264 data is ignored; only the YUV frames from callBaceVideoData are drawn.
     */
    override fun callBackH264Data(data: ByteArray?, type: Int, size: Int) {

    }

    override fun callBackAudioData(pcm: ByteArray?, len: Int) {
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

    override fun callBackMessageNotify(did: String?, type: Int, value: Int) {

    }

    override fun callBackCameraParamNotify(did: String?, param1: Int, param2: Int, param3: Int, param4: Int, param5: Int, param6: Int) {

    }

    /**
     * buf holds raw RGB_565 pixels at 2 bytes each, so it needs width*height*2 bytes; 640x480
     * needs 614400. With no pending path nothing is saved, but a pending result is still
     * completed, with an error if the picture could not be written.
     */
    override fun onTakePic(buf: ByteArray, width: Int, height: Int) {
        Timber.d("onTakePic buf: $buf, width: $width, height: $height")
        var failure: Exception? = null
        takePicPath?.let { file ->
            val buffer = ByteBuffer.wrap(buf)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            bitmap.copyPixelsFromBuffer(buffer)
            val outFile = File(file)
            try {
                outFile.sink().buffer().use {
                    // Saved as JPEG at quality 80; use closes the okio sink when the write ends,
                    // even if it fails.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it.outputStream())
                }
                Timber.d("save success! file: $outFile")
            } catch (e: Exception) {
                e.printStackTrace()
                failure = e
            }
            // The path is cleared whether or not the save succeeded, so a later callback with no
            // new request writes nothing.
            takePicPath = null
        }
        // The var is copied into a val so the posted lambda sees a fixed outcome.
        val error = failure
        handler.post {
            takePicResult?.let { result ->
                if (error == null) result.success(null) else result.error("takePic", error.toString(), null)
                takePicResult = null
            }
        }
    }

    override fun AudioRecordData(data: ByteArray?, len: Int) {
        // Only lengths above zero are sent, so an empty read never reaches the device.
        if (len > 0) {
            JniClient.pPPPTalkAudioData(did, data, len)
        }
    }

    private fun startPPPPLiveStream(call: MethodCall) {
        // Both streamType and type fall back to 0 when the argument is missing.
        val streamType = call.argument<Int>("streamType") ?: 0
        val type = call.argument<Int>("type") ?: 0
        JniClient.startPPPPLiveStream(did, streamType, type)
    }

    private fun stopPPPPLiveStream() {
        JniClient.stopPPPPLiveStream(did)
    }

    private fun startAudio() {
        // Shares the lock with stopAudio, so their clear, player and native steps never
        // interleave.
        synchronized(this) {
            audioBuffer.ClearAll()
            audioPlayer.AudioPlayStart()
            JniClient.pPPPStartAudio(did)
        }
    }

    private fun stopAudio() {
        synchronized(this) {
            audioPlayer.AudioPlayStop()
            audioBuffer.ClearAll()
            JniClient.pPPPStopAudio(did)
        }
    }

    private fun startTalk() {
        // The start-talk message, built from user and pwd, is sent first; then the microphone
        // starts and native talk opens.
        JniClient.transferMessage(did, CommonUtil.SHIX_StartTalk(user, pwd), 0)
        audioRecorder.StartRecord()
        JniClient.pPPPStartTalk(did)
    }

    private fun stopTalk() {
        JniClient.transferMessage(did, CommonUtil.SHIX_StopTalk(user, pwd), 0)
        audioRecorder.StopRecord()
        JniClient.pPPPStopTalk(did)
    }

    private fun releaseTalk() {
        audioRecorder.releaseRecord()
    }

    private fun takePic(call: MethodCall, result: MethodChannel.Result) {
        // A request still waiting for its picture is answered with an error, as this one replaces it.
        takePicResult?.error("takePic", "replaced by a later takePic", null)
        takePicPath = call.argument<String>("outFile")
        takePicResult = result
        // The pending result is answered later by onTakePic, which runs the completion on the main
        // looper.
        JniClient.takePic(did)
    }

    private fun realTimeRecord(call: MethodCall, result: MethodChannel.Result) {
        val outFile = call.argument<String>("outFile")
        // recording falls back to false when the argument is missing; outFile is passed on as
        // given, even when it is null.
        val recording = call.argument<Boolean>("recording") ?: false
        JniClient.realTimeRecord(did, outFile, recording)
        result.success(null)
    }
}
