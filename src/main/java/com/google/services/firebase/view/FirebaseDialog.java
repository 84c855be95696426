package com.google.services.firebase.view;

/**
 * Layout constants of the Firebase dialogs.
 */
public final class FirebaseDialog {
  public static final int SIDE_INSET = 12;

  private FirebaseDialog() {}
}
