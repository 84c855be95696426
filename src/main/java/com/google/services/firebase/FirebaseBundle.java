/*
 * Looks up plugin texts by key and fills their MessageFormat placeholders with the given
 * arguments.
 */
package com.google.services.firebase;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The plugin's user-visible texts, from messages/FirebaseBundle.properties.
 */
public final class FirebaseBundle {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages.FirebaseBundle");

  private FirebaseBundle() {}

  /**
   * A key absent from the bundle makes getString throw MissingResourceException.
   */
  public static String message(String key, Object... params) {
    return MessageFormat.format(BUNDLE.getString(key), params);
  }
}
