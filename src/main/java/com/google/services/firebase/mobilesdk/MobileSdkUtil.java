package com.google.services.firebase.mobilesdk;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Rules of Firebase project names, and the user's region.
 */
public final class MobileSdkUtil {
  /** 4 to 30 letters, digits, spaces, hyphens, apostrophes or exclamation marks; no outer spaces. */
  private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9'!-][A-Za-z0-9 '!-]{2,28}[A-Za-z0-9'!-]");
  private static final int MAX_LENGTH = 30;

  private MobileSdkUtil() {}

  public static boolean isValidProjectName(String name) {
    return name != null && VALID_NAME.matcher(name).matches();
  }

  /**
   * Turns a name into a valid project name: other characters become spaces, long names are cut and
   * short ones get " project" added.
   */
  public static String getValidProjectName(String name) {
    String valid = name.replaceAll("[^A-Za-z0-9 '!-]", " ").replaceAll(" +", " ").trim();
    if (valid.length() > MAX_LENGTH) {
      valid = valid.substring(0, MAX_LENGTH).trim();
    }
    return valid.length() < 4 ? (valid + " project").trim() : valid;
  }

  public static String getRegionCode() {
    return Locale.getDefault().getCountry();
  }
}
