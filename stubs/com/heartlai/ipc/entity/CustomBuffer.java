/* Stand-in for the camera SDK's CustomBuffer: a thread-safe FIFO of PCM chunks. */
package com.heartlai.ipc.entity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CustomBuffer {
  private final LinkedBlockingQueue<CustomBufferData> queue = new LinkedBlockingQueue<>();

  public void addData(CustomBufferData data) {
    queue.add(data);
  }

  /** The oldest chunk, waiting up to timeoutMs for one; null when none came. */
  public CustomBufferData RemoveData(long timeoutMs) throws InterruptedException {
    return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  public void ClearAll() {
    queue.clear();
  }
}
