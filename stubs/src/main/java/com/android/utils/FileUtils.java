// Stand-in for the IDE host: file path helpers.
package com.android.utils;

import java.io.File;

public final class FileUtils {
  private FileUtils() {}

  public static String toSystemIndependentPath(String path) {
    return path.replace(File.separatorChar, '/');
  }
}
