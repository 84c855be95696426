/*
 * Handles the assistant's record-Robo-script action by first logging a usage event tagged with the
 * project, then launching the test recorder for that project.
 */
package com.google.services.firebase;

import com.android.tools.analytics.UsageTracker;
import com.android.tools.idea.assistant.AssistActionHandler;
import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.stats.UsageTrackerUtils;
import com.google.gct.testrecorder.ui.TestRecorderAction;
import com.google.wireless.android.sdk.stats.AndroidStudioEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class RecordRoboScriptAction implements AssistActionHandler {

  /**
   * Returned by getId as this handler's identifier.
   */
  protected static final String ACTION_KEY = "record.robo.script";

  @NotNull
  @Override
  public String getId() {
    return ACTION_KEY;
  }

  @Override
  public void handleAction(@NotNull ActionData actionData, @NotNull Project project) {
    // Logged before the launch, so the event is recorded even if launching the recorder throws.
    recordUsage(project);
    TestRecorderAction.launchTestRecorder(project, false);
  }

  private static void recordUsage(@NotNull Project project) {
    // The event is categorised as a test recorder event of the Robo-script kind, and the project's
    // identifier is attached before it is logged.
    AndroidStudioEvent.Builder eventBuilder = AndroidStudioEvent.newBuilder()
            .setCategory(AndroidStudioEvent.EventCategory.TEST_RECORDER)
            .setKind(AndroidStudioEvent.EventKind.TEST_RECORDER_RECORD_ROBO_SCRIPT);
    UsageTracker.log(UsageTrackerUtils.withProjectId(eventBuilder, project));
  }
}
