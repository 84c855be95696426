// Stand-in for the IDE host: a task run by the ProgressManager on its own thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  private final String title;

  Task(Project project, String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public abstract void run(ProgressIndicator indicator);

  public void queue() {
    ProgressManager.getInstance().run(this);
  }

  public abstract static class Backgroundable extends Task {
    public Backgroundable(Project project, String title) {
      super(project, title);
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title);
    }
  }

  /** Runs like a background task; no modal progress dialog is shown here. */
  public abstract static class Modal extends Task {
    public Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title);
    }
  }
}
