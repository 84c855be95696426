package com.google.services.firebase;

import com.intellij.ui.components.JBCheckBox;

/**
 * Whether a Firebase project shares its data, as the connect panel's checkbox says.
 */
public enum DataSharingSetting {
  ENABLED, DISABLED;

  public static DataSharingSetting fromCheckbox(JBCheckBox checkbox) {
    return checkbox.isSelected() ? ENABLED : DISABLED;
  }
}
