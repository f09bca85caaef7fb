/* Stand-in for the Flutter engine's API: only what the plugin names. Values pass as Java objects, with no byte codec. */
package io.flutter.plugin.common;

/** The codec type a PlatformViewFactory takes. Nothing is encoded here. */
public interface MessageCodec<T> {}
