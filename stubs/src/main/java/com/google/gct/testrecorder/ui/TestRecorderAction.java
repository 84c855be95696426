// Stand-in for the IDE host: the test recorder; launching it prints the project it records on.
package com.google.gct.testrecorder.ui;

import com.intellij.openapi.project.Project;

public final class TestRecorderAction {
  private TestRecorderAction() {}

  public static void launchTestRecorder(Project project, boolean fromMenu) {
    System.out.println("[test recorder] recording on " + project.getName());
  }
}
