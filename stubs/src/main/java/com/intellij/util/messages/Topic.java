// Stand-in for the IDE host: a message bus topic, named by its listener interface.
package com.intellij.util.messages;

public class Topic<L> {
  private final Class<L> listenerClass;

  public Topic(String displayName, Class<L> listenerClass) {
    this.listenerClass = listenerClass;
  }

  public Class<L> getListenerClass() {
    return listenerClass;
  }
}
