// Stand-in for the IDE host: the Gradle facts of a project: its Android modules.
package com.android.tools.idea.gradle.project;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import java.util.Arrays;
import java.util.List;
import org.jetbrains.android.facet.AndroidFacet;

public class GradleProjectInfo {
  private final Project project;

  private GradleProjectInfo(Project project) {
    this.project = project;
  }

  /**
   * A new instance per call here, unlike the host's single per-project service.
   */
  public static GradleProjectInfo getInstance(Project project) {
    return new GradleProjectInfo(project);
  }

  public List<Module> getAndroidModules() {
    return Arrays.stream(ModuleManager.getInstance(project).getModules())
        .filter(m -> AndroidFacet.getInstance(m) != null).toList();
  }
}
