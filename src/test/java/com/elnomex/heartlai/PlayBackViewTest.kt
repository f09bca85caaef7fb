/*
 * Covers playback view 2 for device D through its channel play_back_view_2: startPlayBack with and
 * without an offset, playback frames for D reaching the monitor while another device's are
 * ignored, playback PCM heard only between startAudio and stopAudio, and dispose stopping
 * playback, dropping the channel and ignoring later frames.
 */
package com.elnomex.heartlai

import com.elnomex.heartlai.example.Host
import com.heartlai.ipc.BridgeService
import com.heartlai.ipc.JniClient
import com.heartlai.ipc.widget.MyLiveViewGLMonitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBackViewTest {
    private val host = Host()
    private val monitor = host.view("play_back_view", 2, mapOf("did" to "D")).view as MyLiveViewGLMonitor

    private fun call(method: String, args: Map<String, Any?>? = null) = host.call("play_back_view_2", method, args)

    @Test
    fun playbackShowsOwnFramesPlaysAudioAndDisposeStopsIt() {
        call("startPlayBack", mapOf("playTime" to "t", "offset" to 30))
        call("startPlayBack", mapOf("playTime" to "t"))
        // drop(3) skips the entries attach leaves; the second call expects a missing offset to
        // become 0.
        assertEquals(listOf("startPlayBack(D, t, 30)", "startPlayBack(D, t, 0)"), JniClient.calls.drop(3))

        val own = ByteArray(6)
        BridgeService.onPlaybackVideo("D", own, 0, 6, 2, 2, 1)
        BridgeService.onPlaybackVideo("other", ByteArray(6), 0, 6, 2, 2, 1)
        host.idle()
        assertSame(own, monitor.frame)

        call("startAudio")
        BridgeService.onPlaybackAudio(ByteArray(320), 320)
        waitUntil { host.played.get() == 320 }
        call("stopAudio")
        BridgeService.onPlaybackAudio(ByteArray(320), 320)

        host.dispose(2)
        assertEquals("stopPlayBack(D)", JniClient.calls.last())
        assertFalse("play_back_view_2" in host.handlers)
        BridgeService.onPlaybackVideo("D", ByteArray(6), 0, 6, 2, 2, 1)
        host.idle()
        assertSame(own, monitor.frame)
        assertEquals(320, host.played.get())
    }
}
