/*
 * Lets the user pick one of the given modules from a combo box of their names and maps the chosen
 * index back to the module.
 */
package com.google.services.firebase.view;

import com.google.services.firebase.FirebaseBundle;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;

import java.util.List;

import javax.swing.JComponent;

/**
 * Asks which of several Android app modules to connect.
 */
public class SelectModuleDialog extends DialogWrapper {
  private final List<Module> modules;
  private final ComboBox<String> moduleNames;

  public SelectModuleDialog(Project project, List<Module> modules) {
    super(project);
    this.modules = modules;
    // The names keep the order of the modules list, so a combo index is also a list index.
    moduleNames = new ComboBox<>(modules.stream().map(Module::getName).toArray(String[]::new));
    setTitle(FirebaseBundle.message("ui.selectModule.dialog.title"));
    // init runs after the combo box and title are set, because DialogWrapper.init builds the
    // center panel.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return moduleNames;
  }

  public Module getSelectedModule() {
    // The selected index is looked up in the modules list, which holds the same order as the
    // names.
    return modules.get(moduleNames.getSelectedIndex());
  }
}
