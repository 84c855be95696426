/*
 * Builds Firebase assistant usage events: a Logger sets the event's category and kind once,
 * withProject adds the project's id to the same builder and returns the logger so calls chain, and
 * log hands the event to the usage tracker.
 */
package com.google.services.firebase;

import com.android.tools.analytics.UsageTracker;
import com.android.tools.idea.stats.UsageTrackerUtils;
import com.google.wireless.android.sdk.stats.AndroidStudioEvent;
import com.intellij.openapi.project.Project;

/**
 * Usage events of the Firebase assistant.
 */
public final class FirebaseAnalyticsProvider {
  private FirebaseAnalyticsProvider() {}

  public static final class Logger {
    private final AndroidStudioEvent.Builder event;

    public Logger(AndroidStudioEvent.EventKind kind) {
      event = AndroidStudioEvent.newBuilder()
          .setCategory(AndroidStudioEvent.EventCategory.FIREBASE_ASSISTANT)
          .setKind(kind);
    }

    public Logger withProject(Project project) {
      UsageTrackerUtils.withProjectId(event, project);
      return this;
    }

    public void log() {
      // Each call sends the builder's current state.
      UsageTracker.log(event);
    }
  }
}
