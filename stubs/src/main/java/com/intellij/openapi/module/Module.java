// Stand-in for the IDE host: a module, a subfolder of the project holding module.properties.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import java.io.File;

public class Module {
  private final Project project;
  private final File dir;
  private final MessageBus messageBus = new MessageBus();

  public Module(Project project, File dir) {
    this.project = project;
    this.dir = dir;
  }

  public String getName() {
    return dir.getName();
  }

  public Project getProject() {
    return project;
  }

  /** The module's folder. */
  public File getModuleDir() {
    return dir;
  }

  public MessageBus getMessageBus() {
    return messageBus;
  }
}
