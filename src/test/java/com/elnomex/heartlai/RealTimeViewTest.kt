/*
 * Exercises live view 1, opened for device D with user u and password p, through its channel
 * real_time_view_1: stream start arguments and their defaults, frames filtered by device, pausing
 * with the activity, dispose, live audio, talk-back from the microphone, snapshots and recording.
 * Each check compares JniClient.calls past the three entries attach leaves, and audio threads are
 * awaited with waitUntil.
 */
package com.elnomex.heartlai

import com.elnomex.heartlai.example.Host
import com.heartlai.ipc.BridgeService
import com.heartlai.ipc.JniClient
import com.heartlai.ipc.utils.CommonUtil
import com.heartlai.ipc.widget.MyLiveViewGLMonitor

import java.io.File

import kotlin.concurrent.thread

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealTimeViewTest {
    private val host = Host()
    private val monitor = host.view("real_time_view", 1, mapOf("did" to "D", "user" to "u", "pwd" to "p")).view
        as MyLiveViewGLMonitor

    private fun call(method: String, args: Map<String, Any?>? = null) = host.call("real_time_view_1", method, args)

    /**
     * The recorder thread logs talk-back audio at its own pace, so those entries are filtered out
     * to compare just the commands.
     */
    private fun callsSince(n: Int) = JniClient.calls.drop(n).filterNot { it.startsWith("pPPPTalkAudioData") }

    @Test
    fun liveViewShowsOwnFramesFollowsTheActivityAndDisposeStopsIt() {
        call("startPPPPLiveStream", mapOf("streamType" to 1, "type" to 2))
        call("startPPPPLiveStream")
        assertEquals(listOf("startPPPPLiveStream(D, 1, 2)", "startPPPPLiveStream(D, 0, 0)"), JniClient.calls.drop(3))

        val own = ByteArray(6)
        BridgeService.onVideo("D", own, 0, 6, 2, 2)
        BridgeService.onVideo("other", ByteArray(6), 0, 6, 2, 2)
        host.idle()
        assertSame(own, monitor.frame)

        host.controller.pause()
        assertTrue(monitor.paused)
        host.controller.resume()
        assertFalse(monitor.paused)

        val n = JniClient.calls.size
        host.dispose(1)
        // calls[n] is the first entry dispose adds, so stopPPPPLiveStream must come before
        // anything else disposing logs.
        assertEquals("stopPPPPLiveStream(D)", JniClient.calls[n])
        assertFalse("real_time_view_1" in host.handlers)
        BridgeService.onVideo("D", ByteArray(6), 0, 6, 2, 2)
        host.idle()
        assertSame(own, monitor.frame)
    }

    @Test
    fun livePcmPlaysWhileThePlayerRunsAndIsDroppedWhenStopped() {
        call("startAudio")
        BridgeService.onAudio(ByteArray(320), 320)
        waitUntil { host.played.get() == 320 }
        call("stopAudio")
        assertEquals(listOf("pPPPStartAudio(D)", "pPPPStopAudio(D)"), JniClient.calls.drop(3))

        BridgeService.onAudio(ByteArray(320), 320)
        // A fixed wait, since no condition can show that nothing more will play; played must stay
        // at 320.
        Thread.sleep(100)
        assertEquals(320, host.played.get())
    }

    @Test
    fun talkSendsTheCommandThenRecordsTheMicrophone() {
        call("startTalk")
        assertEquals(
            listOf("transferMessage(D, ${CommonUtil.SHIX_StartTalk("u", "p")}, 0)", "pPPPStartTalk(D)"), callsSince(3))
        waitUntil { "pPPPTalkAudioData(D, byte[640], 640)" in JniClient.calls }

        val n = JniClient.calls.size
        call("stopTalk")
        assertEquals(listOf("transferMessage(D, ${CommonUtil.SHIX_StopTalk("u", "p")}, 0)", "pPPPStopTalk(D)"), callsSince(n))
        host.dispose(1)
    }

    @Test
    fun takePicWritesTheJpegAndCompletesTheReply() {
        // createTempFile followed by delete gives an unused path, so the test can tell whether
        // takePic wrote the file.
        val out = File.createTempFile("pic", ".jpg").apply { delete() }
        val reply = call("takePic", mapOf("outFile" to out.path))
        assertEquals("takePic(D)", JniClient.calls.last())
        assertFalse(reply.done)

        // The picture comes on the SDK's thread; the reply waits for the main looper.
        thread { BridgeService.onPicture(ByteArray(8 * 6 * 2), 8, 6) }.join()
        assertFalse(reply.done)
        host.idle()
        assertTrue(reply.done)
        // -1 and -40 are the bytes 0xFF and 0xD8, the marker that opens every JPEG.
        assertArrayEquals(byteArrayOf(-1, -40), out.readBytes().copyOf(2))

        out.delete()
        // Without outFile the reply must still complete, and no file may be written.
        val noFile = call("takePic")
        BridgeService.onPicture(ByteArray(8 * 6 * 2), 8, 6)
        host.idle()
        assertTrue(noFile.done)
        assertFalse(out.exists())
    }

    @Test
    fun realTimeRecordPassesTheFlagAndDefaultsToFalse() {
        assertTrue(call("realTimeRecord", mapOf("outFile" to "f", "recording" to true)).done)
        call("realTimeRecord", mapOf("outFile" to "f"))
        assertEquals(listOf("realTimeRecord(D, f, true)", "realTimeRecord(D, f, false)"), JniClient.calls.drop(3))
    }
}
