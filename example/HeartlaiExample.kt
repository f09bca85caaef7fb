/*
 * Drives HeartlaiPlugin under Robolectric as an embedding app would. Host resumes a HostActivity,
 * runs the startup providers, keeps what the plugin registers through its own messenger and view
 * registry, and attaches the plugin to engine and activity; HeartlaiExample.run then feeds a
 * session file to Host.run line by line. Each line acts on a channel, a view, the activity's
 * lifecycle or a BridgeService device callback, and the main looper is idled afterwards so work
 * posted to it runs before the next line. Replies, stream events and speaker bytes are printed
 * through out and also kept for the tests, which build Host directly.
 */
package com.elnomex.heartlai.example

import android.app.Activity
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.startup.InitializationProvider

import com.elnomex.heartlai.HeartlaiPlugin
import com.heartlai.ipc.BridgeService
import com.heartlai.ipc.JniClient

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog

/** The start: does the Flutter host's part and runs a session file, printing what comes back. */
@RunWith(RobolectricTestRunner::class)
class HeartlaiExample {
    /**
     * It asserts nothing, so it passes unless a session line throws; the runner supplies the
     * shadowed Android classes Host uses.
     */
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = Host(::println)
        // nextStartedService takes the first service start queued on the application, or prints
        // null if there was none.
        println("started service: ${shadowOf(host.activity.application).nextStartedService?.component}")
        File(System.getProperty("session") ?: "example/session.txt").forEachLine { host.run(it) }
    }
}

/** The FlutterActivity's part: an activity that owns the lifecycle the views observe. */
class HostActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    override fun onResume() {
        super.onResume()
        // Setting RESUMED from INITIALIZED lets the registry send create, start and resume in
        // turn; after a pause it only moves from STARTED back to RESUMED.
        lifecycle.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        // Observers hear the pause before the activity itself pauses, the reverse of the order in
        // onResume.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }
}

/**
 * The Flutter host: starts the app's providers, keeps channel handlers and view factories by name,
 * attaches HeartlaiPlugin to the engine and the activity, and plays the microphone and speaker.
 */
class Host(private val out: (String) -> Unit = {}) {
    val handlers = HashMap<String, Any>()
    val factories = HashMap<String, PlatformViewFactory>()
    val views = HashMap<Int, PlatformView>()
    val events = mutableListOf<Pair<String, Any?>>()
    // Atomic since the speaker listener runs on the player's thread while tests read the count
    // from their own.
    val played = AtomicInteger()
    val controller = Robolectric.buildActivity(HostActivity::class.java)
    val activity: HostActivity = controller.get()
    val engine: FlutterPluginBinding
    // getLifecycle wraps the activity's own registry, so anything observing it through the binding
    // sees the pause and resume that controller drives.
    val binding = object : ActivityPluginBinding {
        override fun getActivity() = this@Host.activity
        override fun getLifecycle(): Any = HiddenLifecycleReference(activity.lifecycle)
    }
    val plugin: HeartlaiPlugin

    init {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // calls is static and outlives every Host, so each new Host empties it; attaching then
        // leaves three entries, which the tests skip with drop(3).
        JniClient.calls.clear()
        // The microphone gives a 40 ms chunk a read; the speaker counts what it is given.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Returning size reports the whole request as read while leaving data untouched.
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { Thread.sleep(40) }
        })
        // played totals the bytes of every AudioTrack write, whichever player made it.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> out("speaker: ${played.addAndGet(data.size)} bytes played") }
        controller.setup()
        // A null handler unregisters the channel, so detaching leaves handlers empty.
        val messenger = BinaryMessenger { channel, handler ->
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
        // Like Flutter's registry, this one refuses a view type that is registered already.
        val registry = PlatformViewRegistry { type, factory -> factories.putIfAbsent(type, factory) == null }
        engine = FlutterPluginBinding(activity.applicationContext, messenger, registry)
        plugin = HeartlaiPlugin()
        // Engine first, then activity; the detach session line undoes them in reverse.
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
    }

    // done stays false until the handler answers, so a test can hold a Reply whose answer comes
    // later, after a callback and a looper idle.
    inner class Reply(private val label: String) : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var notImplemented = false

        override fun success(result: Any?) {
            done = true
            value = result
            out("reply $label: $result")
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true
            out("reply $label: error $errorCode: $errorMessage")
        }

        override fun notImplemented() {
            done = true
            notImplemented = true
            out("reply $label: notImplemented")
        }
    }

    // The handler is looked up at call time: a channel never registered, or removed by detach,
    // gives null and the cast throws.
    fun call(channel: String, method: String, args: Any? = null) = Reply("$channel.$method").also {
        (handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), it)
    }

    fun listen(channel: String) = (handlers[channel] as EventChannel.StreamHandler).onListen(null) {
        events.add(channel to it)
        out("event $channel: $it")
    }

    fun cancel(channel: String) = (handlers[channel] as EventChannel.StreamHandler).onCancel(null)

    fun view(type: String, id: Int, args: Map<String, Any?>?) =
        factories.getValue(type).create(activity, id, args).also { views[id] = it }

    // !! throws for an id never created or already disposed, so a view is disposed at most once.
    fun dispose(id: Int) = views.remove(id)!!.dispose()

    /** What the device sends, through BridgeService's entry points; frames and PCM are of the given sizes. */
    fun device(event: String, a: JSONObject) {
        val did = a.opt("did") as String?
        val pixels = a.optInt("width") * a.optInt("height")
        // A picture is RGB_565 at 2 bytes a pixel, a video frame YUV420 at 1.5.
        val frame = ByteArray(if (event == "picture") pixels * 2 else pixels * 3 / 2)
        val pcm = ByteArray(a.optInt("len"))
        // Each callback runs synchronously on this thread; an unknown event throws and ends the
        // session.
        when (event) {
            "search" -> BridgeService.onSearchResult(a.getInt("cameraType"), a.getString("strMac"),
                a.getString("strName"), a.getString("strDeviceID"), a.getString("strIpAddr"), a.getInt("port"))
            "status" -> BridgeService.onStatus(did, a.getInt("statusType"), a.getInt("status"))
            "json" -> BridgeService.onJson(did, a.getString("json"))
            "video" -> BridgeService.onVideo(did, frame, 0, frame.size, a.getInt("width"), a.getInt("height"))
            "audio" -> BridgeService.onAudio(pcm, pcm.size)
            "picture" -> BridgeService.onPicture(frame, a.getInt("width"), a.getInt("height"))
            "playbackVideo" -> BridgeService.onPlaybackVideo(
                did, frame, 0, frame.size, a.getInt("width"), a.getInt("height"), a.optInt("time"))
            "playbackAudio" -> BridgeService.onPlaybackAudio(pcm, pcm.size)
            else -> error("unknown device event $event")
        }
    }

    // Runs the tasks queued on the main looper so far; replies and events posted there from other
    // threads appear only after this.
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs one session line, then idles the main looper. */
    fun run(line: String) {
        // At most three words: command, target and the untouched rest, so JSON keeps its spaces;
        // 'call heartlai startP2p {"did": "D"}' gives call, heartlai and 'startP2p {"did": "D"}',
        // whose rest splits once more into method and arguments.
        val words = line.trim().split(Regex("\\s+"), 3)
        // A blank line splits into one empty word; blank and # lines are skipped without idling.
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        out("> ${line.trim()}")
        val rest = words.getOrNull(2)?.split(Regex("\\s+"), 2)
        // A call or view line without a third word fails on rest!!, a device line without JSON
        // fails on words[2], and a non-numeric id or sleep time throws.
        when (words[0]) {
            "call" -> call(words[1], rest!![0], rest.getOrNull(1)?.let(::toMap))
            "listen" -> listen(words[1])
            "cancel" -> cancel(words[1])
            "view" -> view(words[1], rest!![0].toInt(), rest.getOrNull(1)?.let(::toMap))
            "dispose" -> dispose(words[1].toInt())
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            "device" -> device(words[1], JSONObject(words[2]))
            "sleep" -> Thread.sleep(words[1].toLong())
            "detach" -> {
                // Activity before engine, the reverse of init; PluginTest expects this to empty
                // handlers, so later call, listen and cancel lines fail.
                plugin.onDetachedFromActivity()
                plugin.onDetachedFromEngine(engine)
            }
            else -> error("unknown session line: $line")
        }
        idle()
    }

    // Top-level keys only: JSON null becomes Kotlin null, while nested objects and arrays stay
    // org.json values.
    private fun toMap(json: String): Map<String, Any?> =
        JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it).takeIf { v -> v != JSONObject.NULL } } }
}
