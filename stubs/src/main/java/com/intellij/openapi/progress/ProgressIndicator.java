// Stand-in for the IDE host: a task's progress; the task is canceled when its thread is interrupted.
package com.intellij.openapi.progress;

public class ProgressIndicator {
  public void setIndeterminate(boolean indeterminate) {}

  public boolean isCanceled() {
    return Thread.currentThread().isInterrupted();
  }
}
