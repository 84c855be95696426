// Stand-in for the IDE host: Gradle sync. A sync reads each Android module's module.properties
// again; it fails when a module has no Android model there.
package com.android.tools.idea.gradle.project.sync;

import com.android.tools.idea.gradle.project.GradleProjectInfo;
import com.android.tools.idea.gradle.project.model.GradleAndroidModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GradleSyncState {
  private static final Map<Project, List<GradleSyncListener>> LISTENERS = new ConcurrentHashMap<>();
  private static final Map<Project, Boolean> LAST_SUCCEEDED = new ConcurrentHashMap<>();

  private GradleSyncState() {}

  public static void subscribe(Project project, GradleSyncListener listener) {
    LISTENERS.computeIfAbsent(project, p -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** The host's part: syncs the project and tells its listeners the outcome. */
  public static void sync(Project project) {
    String error = null;
    for (Module module : GradleProjectInfo.getInstance(project).getAndroidModules()) {
      if (GradleAndroidModel.get(module) == null) {
        error = "Module " + module.getName() + " has no Android model";
      }
    }
    LAST_SUCCEEDED.put(project, error == null);
    for (GradleSyncListener listener : LISTENERS.getOrDefault(project, List.of())) {
      if (error == null) {
        listener.syncSucceeded(project);
      } else {
        listener.syncFailed(project, error);
      }
    }
  }

  /** Whether the project's last sync succeeded; false before its first. */
  public static boolean lastSyncSucceeded(Project project) {
    return LAST_SUCCEEDED.getOrDefault(project, false);
  }
}
