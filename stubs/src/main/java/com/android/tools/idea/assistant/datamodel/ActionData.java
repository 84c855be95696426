// Stand-in for the IDE host: an assistant action of a tutorial, named by its handler's key.
package com.android.tools.idea.assistant.datamodel;

public class ActionData {
  private final String key;

  public ActionData(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
