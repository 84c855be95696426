// Stand-in for the IDE host: the kind of a balloon message.
package com.intellij.openapi.ui;

public enum MessageType {
  ERROR
}
