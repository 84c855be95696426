// Stand-in for the IDE host: an open project, a folder on disk.
package com.intellij.openapi.project;

import java.io.File;

public class Project {
  private final File baseDir;

  public Project(File baseDir) {
    this.baseDir = baseDir;
  }

  public String getName() {
    return baseDir.getName();
  }

  public String getBasePath() {
    return baseDir.getPath();
  }
}
