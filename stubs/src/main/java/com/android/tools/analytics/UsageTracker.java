// Stand-in for the IDE host: the usage tracker; each event is printed instead of sent.
package com.android.tools.analytics;

import com.google.wireless.android.sdk.stats.AndroidStudioEvent;

public final class UsageTracker {
  private UsageTracker() {}

  public static void log(AndroidStudioEvent.Builder event) {
    System.out.println("[usage] " + event.build());
  }
}
