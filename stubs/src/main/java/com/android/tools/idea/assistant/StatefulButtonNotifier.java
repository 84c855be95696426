// Stand-in for the IDE host: tells an assistant button that its state changed.
package com.android.tools.idea.assistant;

import com.intellij.util.messages.Topic;

public interface StatefulButtonNotifier {
  Topic<StatefulButtonNotifier> BUTTON_STATE_TOPIC = new Topic<>("StatefulButtonNotifier", StatefulButtonNotifier.class);

  void stateUpdated();
}
