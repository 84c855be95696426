// Stand-in for the IDE host: the usual states of an assistant action.
package com.android.tools.idea.assistant.datamodel;

import com.android.tools.idea.assistant.AssistActionState;

public enum DefaultActionState implements AssistActionState {
  INCOMPLETE, PARTIALLY_COMPLETE, COMPLETE, IN_PROGRESS
}
