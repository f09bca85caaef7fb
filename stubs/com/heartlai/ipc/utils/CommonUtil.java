/* Stand-in for the camera SDK's CommonUtil: the JSON commands that start and stop talk-back. */
package com.heartlai.ipc.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtil {
  public static String SHIX_StartTalk(String user, String pwd) {
    return talk("startTalk", user, pwd);
  }

  public static String SHIX_StopTalk(String user, String pwd) {
    return talk("stopTalk", user, pwd);
  }

  private static String talk(String cmd, String user, String pwd) {
    Map<String, Object> command = new LinkedHashMap<>();
    command.put("cmd", cmd);
    command.put("user", user);
    command.put("pwd", pwd);
    return new JSONObject(command).toString();
  }
}
