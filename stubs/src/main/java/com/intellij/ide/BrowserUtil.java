// Stand-in for the IDE host: "opens" a URL by printing it for the user to open.
package com.intellij.ide;

public final class BrowserUtil {
  private BrowserUtil() {}

  public static void browse(String url) {
    System.out.println("[browse] " + url);
  }
}
