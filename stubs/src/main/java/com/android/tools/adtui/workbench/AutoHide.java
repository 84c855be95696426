// Stand-in for the IDE host: whether a tool window stays docked or hides again.
package com.android.tools.adtui.workbench;

public enum AutoHide {
  DOCKED
}
