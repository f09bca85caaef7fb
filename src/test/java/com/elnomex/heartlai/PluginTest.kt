/*
 * Checks the plugin against a fresh Host per test: what attach and detach register and log, the
 * view factories and how they follow a recreated activity, and the methods of the heartlai
 * channel. Effects on the native side are read from JniClient.calls, answers from Reply and
 * Host.events; device callbacks are fired directly through BridgeService's static on… methods, and
 * the tests idle the main looper before reading events. waitUntil, declared here, also serves the
 * view tests that wait on audio threads.
 */
package com.elnomex.heartlai

import android.os.Build

import androidx.startup.AppInitializer

import com.elnomex.heartlai.example.Host
import com.elnomex.heartlai.example.HostActivity
import com.elnomex.heartlai.initializer.TimberInitializer
import com.elnomex.heartlai.widget.PlayBackViewFactory
import com.elnomex.heartlai.widget.RealTimeViewFactory
import com.heartlai.ipc.BridgeService
import com.heartlai.ipc.JniClient
import com.heartlai.ipc.widget.MyLiveViewGLMonitor

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Waits, for at most five seconds, for a recorder or player thread to make cond true. */
fun waitUntil(cond: () -> Boolean) {
    // Polls every 10 ms; the final assertTrue checks cond once more, so a timeout fails the test
    // instead of returning quietly.
    val end = System.currentTimeMillis() + 5000
    while (!cond() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(cond())
}

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own Host and a freshly cleared
     * JniClient.calls.
     */
    private val host = Host()

    @Test
    fun attachOpensChannelsInitialisesJniClientAndStartsServiceAndDetachUndoesIt() {
        assertEquals(setOf("heartlai", "common", "status", "search"), host.handlers.keys)
        assertEquals(listOf("init()", "pPPPInitial(heartlai)", "pPPPNetworkDetect()"), JniClient.calls)
        val started = shadowOf(host.activity.application).nextStartedService
        assertEquals(BridgeService::class.java.name, started.component!!.className)

        host.run("detach")
        assertTrue(host.handlers.isEmpty())
        assertEquals("free()", JniClient.calls.last())
    }

    @Test
    fun viewFactoriesAreRegisteredAndFollowTheActivityRecreatedOnConfigChange() {
        assertTrue(host.factories["real_time_view"] is RealTimeViewFactory)
        assertTrue(host.factories["play_back_view"] is PlayBackViewFactory)

        // This second activity takes the place of one recreated after a configuration change;
        // views made after reattaching must use it as context and follow its lifecycle, so pausing
        // it must pause both monitors.
        val recreated = Robolectric.buildActivity(HostActivity::class.java).setup()
        host.plugin.onDetachedFromActivityForConfigChanges()
        host.plugin.onReattachedToActivityForConfigChanges(object : ActivityPluginBinding {
            override fun getActivity() = recreated.get()
            override fun getLifecycle(): Any = HiddenLifecycleReference(recreated.get().lifecycle)
        })
        val monitors = listOf("real_time_view", "play_back_view").mapIndexed { id, type ->
            host.view(type, id, null).view as MyLiveViewGLMonitor
        }
        recreated.pause()
        assertTrue(monitors.all { it.paused && it.context === recreated.get() })
    }

    @Test
    fun platformVersionIsRepliedAndUnknownMethodsAreNotImplemented() {
        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("heartlai", "getPlatformVersion").value)
        assertTrue(host.call("heartlai", "noSuchMethod").notImplemented)
    }

    @Test
    fun timberIsPlantedFromTheManifestAtAppStart() {
        assertTrue(AppInitializer.getInstance(host.activity).isEagerlyInitialized(TimberInitializer::class.java))
        // Timber drops logs while no tree is planted, so a HeartlaiPlugin log from attach shows a
        // tree was in place by then.
        assertTrue(ShadowLog.getLogsForTag("HeartlaiPlugin").any { it.msg == "onAttachedToEngine" })
    }

    @Test
    fun p2pCallsReachJniClientAndStatusComesBack() {
        host.listen("status")
        val reply = host.call("heartlai", "startP2p", mapOf("did" to "D", "user" to "u", "pwd" to "secret", "server" to "s"))
        host.view("real_time_view", 1, mapOf("did" to "D", "user" to "u", "pwd" to "secret"))
        host.call("heartlai", "stopP2p", mapOf("did" to "D"))
        host.call("heartlai", "deleteP2p", mapOf("did" to "D"))
        host.call("heartlai", "stopAll")
        assertEquals(0, reply.value)
        assertEquals(
            listOf("startP2p(D, u, secret, s)", "stopP2p(D)", "deleteP2p(D)", "stopAll()"), JniClient.calls.drop(3))
        // The password value may appear only in JniClient's own log of its arguments, never under
        // any other tag.
        assertTrue(ShadowLog.getLogs().none { it.tag != "JniClient" && "secret" in it.msg })

        BridgeService.onStatus("D", 1, 2)
        host.idle()
        assertEquals(listOf("status" to mapOf("did" to "D", "statusType" to 1, "status" to 2)), host.events)
    }

    @Test
    fun searchFindsDevices() {
        host.listen("search")
        host.call("heartlai", "startSearch")
        BridgeService.onSearchResult(1, "mac", "name", "D", "127.0.0.1", 8080)
        host.call("heartlai", "stopSearch")
        host.idle()
        // The result fired between startSearch and stopSearch is still expected as an event once
        // the looper idles.
        assertEquals(listOf("startSearch()", "stopSearch()"), JniClient.calls.drop(3))
        val found = mapOf("cameraType" to 1, "strMac" to "mac", "strName" to "name", "strDeviceID" to "D",
            "strIpAddr" to "127.0.0.1", "port" to 8080)
        assertEquals(listOf("search" to found), host.events)
    }

    @Test
    fun transferMessageSendsCommandsAndRepliesComeOnCommon() {
        host.listen("common")
        // type defaults to 0 when absent, as the second expected entry shows.
        assertEquals(0, host.call("heartlai", "transferMessage", mapOf("did" to "D", "cmd" to "c", "type" to 3)).value)
        host.call("heartlai", "transferMessage", mapOf("did" to "D", "cmd" to "c"))
        assertEquals(listOf("transferMessage(D, c, 3)", "transferMessage(D, c, 0)"), JniClient.calls.drop(3))

        BridgeService.onJson("D", "{}")
        host.idle()
        assertEquals(listOf("common" to mapOf("did" to "D", "json" to "{}")), host.events)
    }

    @Test
    fun cancellingAStreamStopsItsEventsAndLeavesOtherStatusListeners() {
        // The second Host clears the shared JniClient.calls and attaches its own plugin; it
        // listens only to status, so its events should hold that one status event after this host
        // cancels all of its streams.
        val other = Host()
        other.listen("status")
        // Each stream is listened to and cancelled at once; nothing fired afterwards may reach
        // this host.
        listOf("status", "search", "common").forEach { host.listen(it); host.cancel(it) }

        BridgeService.onStatus("D", 1, 2)
        BridgeService.onSearchResult(1, "mac", "name", "D", "127.0.0.1", 8080)
        BridgeService.onJson("D", "{}")
        host.idle()
        assertTrue(host.events.isEmpty())
        assertEquals(listOf("status"), other.events.map { it.first })
    }
}
