// Stand-in for the IDE host: the state of an assistant action's button.
package com.android.tools.idea.assistant;

public interface AssistActionState {}
