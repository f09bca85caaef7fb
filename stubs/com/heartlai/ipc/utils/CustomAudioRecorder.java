/*
 * Stand-in for the camera SDK's CustomAudioRecorder: from StartRecord to StopRecord a thread reads
 * the microphone (8 kHz, mono, 16 bit) and hands each chunk to AudioRecordData.
 */
package com.heartlai.ipc.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class CustomAudioRecorder {
  private static final int SAMPLE_RATE = 8000;
  private static final int CHUNK = 640;

  public interface AudioRecordResult {
    void AudioRecordData(byte[] data, int len);
  }

  private final AudioRecordResult result;
  private AudioRecord record;
  private volatile Thread thread;

  public CustomAudioRecorder(AudioRecordResult result) {
    this.result = result;
  }

  public synchronized void StartRecord() {
    if (thread != null) {
      return;
    }
    if (record == null) {
      int size = AudioRecord.getMinBufferSize(
          SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, CHUNK * 2));
    }
    AudioRecord source = record;
    source.startRecording();
    thread = new Thread(() -> read(source), "CustomAudioRecorder");
    thread.start();
  }

  private void read(AudioRecord source) {
    byte[] chunk = new byte[CHUNK];
    while (thread == Thread.currentThread()) {
      int len = source.read(chunk, 0, chunk.length);
      result.AudioRecordData(chunk, len);
    }
  }

  public synchronized void StopRecord() {
    Thread running = thread;
    thread = null;
    if (running != null) {
      try {
        running.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      record.stop();
    }
  }

  public synchronized void releaseRecord() {
    if (record != null) {
      record.release();
      record = null;
    }
  }
}
