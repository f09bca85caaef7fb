/*
 * Stand-in for the camera SDK's JniClient, the P2P library and the device behind it. Each call is
 * logged and kept, in order, in calls; int calls return 0. It sends nothing by itself: device events
 * enter through BridgeService's on… methods.
 */
package com.heartlai.ipc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JniClient {
  /** Each call as "name(arg, …)", a byte array as "byte[length]". */
  public static final List<String> calls = new CopyOnWriteArrayList<>();

  private static int call(String name, Object... args) {
    List<String> parts = new ArrayList<>();
    for (Object arg : args) {
      parts.add(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]" : String.valueOf(arg));
    }
    String line = name + "(" + String.join(", ", parts) + ")";
    Log.d("JniClient", line);
    calls.add(line);
    return 0;
  }

  public static void init() {
    call("init");
  }

  public static void pPPPInitial(String server) {
    call("pPPPInitial", server);
  }

  public static void pPPPNetworkDetect() {
    call("pPPPNetworkDetect");
  }

  public static void free() {
    call("free");
  }

  public static int startP2p(String did, String user, String pwd, String server) {
    return call("startP2p", did, user, pwd, server);
  }

  public static int stopP2p(String did) {
    return call("stopP2p", did);
  }

  public static int deleteP2p(String did) {
    return call("deleteP2p", did);
  }

  public static void stopAll() {
    call("stopAll");
  }

  public static void startSearch() {
    call("startSearch");
  }

  public static void stopSearch() {
    call("stopSearch");
  }

  public static int transferMessage(String did, String cmd, int type) {
    return call("transferMessage", did, cmd, type);
  }

  public static void startPPPPLiveStream(String did, int streamType, int type) {
    call("startPPPPLiveStream", did, streamType, type);
  }

  public static void stopPPPPLiveStream(String did) {
    call("stopPPPPLiveStream", did);
  }

  public static void pPPPStartAudio(String did) {
    call("pPPPStartAudio", did);
  }

  public static void pPPPStopAudio(String did) {
    call("pPPPStopAudio", did);
  }

  public static void pPPPStartTalk(String did) {
    call("pPPPStartTalk", did);
  }

  public static void pPPPStopTalk(String did) {
    call("pPPPStopTalk", did);
  }

  public static void pPPPTalkAudioData(String did, byte[] data, int len) {
    call("pPPPTalkAudioData", did, data, len);
  }

  public static void takePic(String did) {
    call("takePic", did);
  }

  public static void realTimeRecord(String did, String outFile, boolean recording) {
    call("realTimeRecord", did, outFile, recording);
  }

  public static void startPlayBack(String did, String playTime, int offset) {
    call("startPlayBack", did, playTime, offset);
  }

  public static void stopPlayBack(String did) {
    call("stopPlayBack", did);
  }
}
