// Stand-in for the IDE host: adds the anonymized project id to a usage event.
package com.android.tools.idea.stats;

import com.google.common.hash.Hashing;
import com.google.wireless.android.sdk.stats.AndroidStudioEvent;
import com.intellij.openapi.project.Project;
import java.nio.charset.StandardCharsets;

public final class UsageTrackerUtils {
  private UsageTrackerUtils() {}

  public static AndroidStudioEvent.Builder withProjectId(AndroidStudioEvent.Builder builder, Project project) {
    return builder.setProjectId(
        Hashing.sha256().hashString(project.getBasePath(), StandardCharsets.UTF_8).toString().substring(0, 16));
  }
}
