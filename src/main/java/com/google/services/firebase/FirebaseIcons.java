/*
 * Holds the Firebase action icons, a default and a dark variant, loaded once when the class
 * initializes.
 */
package com.google.services.firebase;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class FirebaseIcons {
  public static final Icon ACTION_ICON_BW = IconLoader.findIcon("/icons/firebase_bw.png", FirebaseIcons.class);
  public static final Icon ACTION_ICON_BW_DARK = IconLoader.findIcon("/icons/firebase_bw_dark.png", FirebaseIcons.class);

  private FirebaseIcons() {}
}
