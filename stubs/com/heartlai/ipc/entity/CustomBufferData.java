/* Stand-in for the camera SDK's CustomBufferData: one PCM chunk and its header. */
package com.heartlai.ipc.entity;

public class CustomBufferData {
  public CustomBufferHead head;
  public byte[] data;
}
