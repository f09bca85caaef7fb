/* Stand-in for the Flutter engine's API: only what the plugin names. Values pass as Java objects, with no byte codec. */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key in the Map of arguments; null when there is none. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }
}
