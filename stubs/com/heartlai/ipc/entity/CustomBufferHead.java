/* Stand-in for the camera SDK's CustomBufferHead: the header of one PCM chunk. */
package com.heartlai.ipc.entity;

public class CustomBufferHead {
  public int startcode;
  public int length;
}
