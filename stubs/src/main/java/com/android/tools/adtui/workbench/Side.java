// Stand-in for the IDE host: the side of the window a tool window sits on.
package com.android.tools.adtui.workbench;

public enum Side {
  RIGHT
}
