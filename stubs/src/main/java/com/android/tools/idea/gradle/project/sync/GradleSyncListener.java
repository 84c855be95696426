// Stand-in for the IDE host: hears the end of a Gradle sync.
package com.android.tools.idea.gradle.project.sync;

import com.intellij.openapi.project.Project;

public interface GradleSyncListener {
  void syncSucceeded(Project project);

  void syncFailed(Project project, String errorMessage);
}
