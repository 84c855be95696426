// Stand-in for the IDE host: the half of its side a tool window takes.
package com.android.tools.adtui.workbench;

public enum Split {
  TOP
}
