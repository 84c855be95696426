// Stand-in for the IDE host: an assistant action, registered under actionHandler in plugin.xml.
package com.android.tools.idea.assistant;

import com.android.tools.idea.assistant.datamodel.ActionData;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface AssistActionHandler {
  ExtensionPointName<AssistActionHandler> EP_NAME =
      new ExtensionPointName<>("com.android.tools.idea.assistant.actionHandler");

  String getId();

  void handleAction(ActionData actionData, Project project);
}
