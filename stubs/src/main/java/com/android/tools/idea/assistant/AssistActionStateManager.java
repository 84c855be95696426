// Stand-in for the IDE host: tells the state of an assistant action's button, registered under
// stateManager in plugin.xml.
package com.android.tools.idea.assistant;

import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.assistant.view.StatefulButtonMessage;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public abstract class AssistActionStateManager {
  public static final ExtensionPointName<AssistActionStateManager> EP_NAME =
      new ExtensionPointName<>("com.android.tools.idea.assistant.stateManager");

  public abstract String getId();

  public abstract void init(Project project, ActionData actionData);

  public abstract AssistActionState getState(Project project, ActionData actionData);

  public abstract StatefulButtonMessage getStateDisplay(Project project, ActionData actionData, String message);
}
