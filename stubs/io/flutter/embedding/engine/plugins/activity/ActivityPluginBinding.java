/* Stand-in for the Flutter engine's API: only what the plugin names. Values pass as Java objects, with no byte codec. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();

  /** The host hands a HiddenLifecycleReference here. */
  Object getLifecycle();
}
