// Stand-in for the IDE host: what an assistant button shows: a message and its state.
package com.android.tools.idea.assistant.view;

import com.android.tools.idea.assistant.AssistActionState;

public class StatefulButtonMessage {
  private final String message;
  private final AssistActionState state;

  public StatefulButtonMessage(String message, AssistActionState state) {
    this.message = message;
    this.state = state;
  }

  public String getMessage() {
    return message;
  }

  public AssistActionState getState() {
    return state;
  }
}
