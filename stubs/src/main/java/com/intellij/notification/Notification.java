// Stand-in for the IDE host: a notification balloon, printed with its type and text.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public class Notification {
  private final String groupId;
  private final String content;
  private final NotificationType type;

  public Notification(String groupId, String content, NotificationType type) {
    this.groupId = groupId;
    this.content = content;
    this.type = type;
  }

  public void notify(Project project) {
    System.out.println("[" + type + "] " + groupId + ": " + content);
  }
}
