/* Stand-in for the Flutter engine's API: only what the plugin names. Values pass as Java objects, with no byte codec. */
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

public class HiddenLifecycleReference {
  private final Lifecycle lifecycle;

  public HiddenLifecycleReference(Lifecycle lifecycle) {
    this.lifecycle = lifecycle;
  }

  public Lifecycle getLifecycle() {
    return lifecycle;
  }
}
