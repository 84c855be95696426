// Stand-in for the IDE host: message dialogs, printed on the console.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

public final class Messages {
  private Messages() {}

  public static void showWarningDialog(Project project, String message, String title) {
    System.out.println("[warning dialog] " + title + ": " + message);
  }
}
