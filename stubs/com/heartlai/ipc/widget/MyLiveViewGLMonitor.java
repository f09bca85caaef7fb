/*
 * Stand-in for the camera SDK's video renderer: a GLSurfaceView with no renderer set. It keeps and
 * logs the last frame it is given, and whether it is paused.
 */
package com.heartlai.ipc.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

public class MyLiveViewGLMonitor extends GLSurfaceView {
  private static final String TAG = "MyLiveViewGLMonitor";

  public volatile byte[] frame;
  public volatile int frameWidth;
  public volatile int frameHeight;
  public volatile boolean paused;

  public MyLiveViewGLMonitor(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setYuvFrameData(byte[] data, int width, int height) {
    frame = data;
    frameWidth = width;
    frameHeight = height;
    Log.d(TAG, "frame " + width + "x" + height + ", " + (data == null ? 0 : data.length) + " bytes");
  }

  /** No GL thread runs without a renderer, so only the state is kept. */
  @Override
  public void onResume() {
    paused = false;
    Log.d(TAG, "onResume");
  }

  @Override
  public void onPause() {
    paused = true;
    Log.d(TAG, "onPause");
  }
}
