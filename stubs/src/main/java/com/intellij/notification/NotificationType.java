// Stand-in for the IDE host: the kinds of notification balloons.
package com.intellij.notification;

public enum NotificationType {
  INFORMATION, ERROR
}
