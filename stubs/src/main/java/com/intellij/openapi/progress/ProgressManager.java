// Stand-in for the IDE host: runs each task on a new thread named by its title; the host stays up
// while a task runs.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final Logger LOG = Logger.getInstance(ProgressManager.class);

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public void run(Task task) {
    Thread thread = new Thread(() -> {
      try {
        task.run(new ProgressIndicator());
      } catch (RuntimeException e) {
        LOG.error("Task failed: " + task.getTitle(), e);
      }
    }, task.getTitle());
    thread.start();
  }
}
