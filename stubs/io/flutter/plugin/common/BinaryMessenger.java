/* Stand-in for the Flutter engine's API: only what the plugin names. Values pass as Java objects, with no byte codec. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /**
   * Keeps a channel's handler (a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler)
   * under the channel name. Null clears it.
   */
  void setMessageHandler(String channel, Object handler);
}
