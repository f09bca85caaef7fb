/*
 * Stand-in for the camera SDK's BridgeService: a Service that holds the listeners. The static on…
 * methods are where the native P2P library would call back; each hands its data to the listeners.
 */
package com.heartlai.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridgeService extends Service {
  private static volatile AddCameraInterface addCameraInterface;
  private static volatile SHIXCOMMONInterface commonInterface;
  private static volatile IPPlayInterface ipPlayInterface;
  private static volatile PlayBackInterface playBackInterface;
  private static final List<IpcamClientInterface> ipcamClientInterfaces = new CopyOnWriteArrayList<>();
  private static final List<PlayInterface> playInterfaces = new CopyOnWriteArrayList<>();
  private static final List<TakePicInterface> takePicInterfaces = new CopyOnWriteArrayList<>();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public static void setAddCameraInterface(AddCameraInterface listener) {
    addCameraInterface = listener;
  }

  /** Fills a single slot: null unhooks. */
  public static void addSHIXCOMMONInterface(SHIXCOMMONInterface listener) {
    commonInterface = listener;
  }

  public static void setIpPlayInterface(IPPlayInterface listener) {
    ipPlayInterface = listener;
  }

  public static void setPlayBackInterface(PlayBackInterface listener) {
    playBackInterface = listener;
  }

  public static void addIpcamClientInterface(IpcamClientInterface listener) {
    ipcamClientInterfaces.add(listener);
  }

  public static void removeIpcClientInterface(IpcamClientInterface listener) {
    ipcamClientInterfaces.remove(listener);
  }

  public static void addPlayInterface(PlayInterface listener) {
    playInterfaces.add(listener);
  }

  public static void removePlayInterface(PlayInterface listener) {
    playInterfaces.remove(listener);
  }

  public static void addTakePicInterface(TakePicInterface listener) {
    takePicInterfaces.add(listener);
  }

  public static void removeTakePicInterface(TakePicInterface listener) {
    takePicInterfaces.remove(listener);
  }

  public static void onSearchResult(
      int cameraType, String strMac, String strName, String strDeviceID, String strIpAddr, int port) {
    AddCameraInterface listener = addCameraInterface;
    if (listener != null) {
      listener.callBackSearchResultData(cameraType, strMac, strName, strDeviceID, strIpAddr, port);
    }
  }

  public static void onStatus(String did, int statusType, int status) {
    for (IpcamClientInterface listener : ipcamClientInterfaces) {
      listener.BSMsgNotifyData(did, statusType, status);
    }
  }

  public static void onJson(String did, String json) {
    SHIXCOMMONInterface listener = commonInterface;
    if (listener != null) {
      listener.CallBackSHIXJasonCommon(did, json);
    }
  }

  public static void onVideo(String did, byte[] videobuf, int h264Data, int len, int width, int height) {
    for (PlayInterface listener : playInterfaces) {
      listener.callBaceVideoData(did, videobuf, h264Data, len, width, height);
    }
  }

  public static void onAudio(byte[] pcm, int len) {
    for (PlayInterface listener : playInterfaces) {
      listener.callBackAudioData(pcm, len);
    }
  }

  public static void onPicture(byte[] buf, int width, int height) {
    for (TakePicInterface listener : takePicInterfaces) {
      listener.onTakePic(buf, width, height);
    }
  }

  public static void onPlaybackVideo(
      String did, byte[] videobuf, int h264Data, int len, int width, int height, int time) {
    PlayBackInterface listener = playBackInterface;
    if (listener != null) {
      listener.callBackPlaybackVideoData(did, videobuf, h264Data, len, width, height, time);
    }
  }

  public static void onPlaybackAudio(byte[] pcm, int len) {
    PlayBackInterface listener = playBackInterface;
    if (listener != null) {
      listener.callBackPlaybackAudioData(pcm, len);
    }
  }

  public interface AddCameraInterface {
    void callBackSearchResultData(
        int cameraType, String strMac, String strName, String strDeviceID, String strIpAddr, int port);
  }

  public interface SHIXCOMMONInterface {
    void CallBackSHIXJasonCommon(String did, String json);
  }

  public interface IpcamClientInterface {
    void BSMsgNotifyData(String did, int statusType, int status);

    void BSSnapshotNotify(String did, byte[] data, int size);

    void callBackUserParams(
        String did, String user1, String pwd1, String user2, String pwd2, String strName, String strOEMInfo);

    void callBackConnectLook(String did, int result, int msgType);
  }

  public interface IPPlayInterface {
    void callBackMessageNotify(String did, int type, int value);

    void callBackCameraParamNotify(
        String did, int param1, int param2, int param3, int param4, int param5, int param6);
  }

  public interface PlayInterface {
    void callBaceVideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height);

    void callBackH264Data(byte[] data, int type, int size);

    void callBackAudioData(byte[] pcm, int len);
  }

  public interface TakePicInterface {
    void onTakePic(byte[] buf, int width, int height);
  }

  public interface PlayBackInterface {
    void callBackPlaybackVideoData(
        String did, byte[] videobuf, int h264Data, int len, int width, int height, int time);

    void callBackPlaybackAudioData(byte[] pcm, int len);
  }
}
