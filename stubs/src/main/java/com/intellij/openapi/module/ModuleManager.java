// Stand-in for the IDE host: the project's modules are its subfolders that hold module.properties.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleManager {
  private static final Map<Project, ModuleManager> INSTANCES = new ConcurrentHashMap<>();
  private final Module[] modules;

  private ModuleManager(Project project) {
    // Scanned once, on first call; IntelliJ's modules instead follow changes to the project model.
    File[] dirs = new File(project.getBasePath()).listFiles(d -> new File(d, "module.properties").isFile());
    modules = dirs == null ? new Module[0] :
        Arrays.stream(dirs).sorted().map(d -> new Module(project, d)).toArray(Module[]::new);
  }

  public static ModuleManager getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, ModuleManager::new);
  }

  public Module[] getModules() {
    return modules;
  }
}
