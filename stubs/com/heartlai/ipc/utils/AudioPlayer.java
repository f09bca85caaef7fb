/*
 * Stand-in for the camera SDK's AudioPlayer: from AudioPlayStart to AudioPlayStop a thread takes
 * PCM chunks (8 kHz, mono, 16 bit) from the buffer and writes them to an AudioTrack.
 */
package com.heartlai.ipc.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.heartlai.ipc.entity.CustomBuffer;
import com.heartlai.ipc.entity.CustomBufferData;

public class AudioPlayer {
  private static final int SAMPLE_RATE = 8000;

  private final CustomBuffer buffer;
  private volatile Thread thread;

  public AudioPlayer(CustomBuffer buffer) {
    this.buffer = buffer;
  }

  public synchronized void AudioPlayStart() {
    if (thread == null) {
      thread = new Thread(this::play, "AudioPlayer");
      thread.start();
    }
  }

  public synchronized void AudioPlayStop() {
    Thread running = thread;
    thread = null;
    if (running != null) {
      try {
        running.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean isAudioPlaying() {
    return thread != null;
  }

  private void play() {
    int size = AudioTrack.getMinBufferSize(
        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
    track.play();
    try {
      while (thread == Thread.currentThread()) {
        CustomBufferData chunk = buffer.RemoveData(20);
        if (chunk != null) {
          track.write(chunk.data, 0, chunk.head.length);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      track.stop();
      track.release();
    }
  }
}
