/* Stand-in for the Flutter engine's API: only what the plugin names. Values pass as Java objects, with no byte codec. */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
  /** The codec is not used: creation params arrive as Java objects. */
  public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

  /** args are the creation params, already decoded. */
  public abstract PlatformView create(Context context, int viewId, Object args);
}
