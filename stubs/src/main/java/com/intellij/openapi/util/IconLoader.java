// Stand-in for the IDE host: loads an icon from the resources of a class.
package com.intellij.openapi.util;

import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
  private IconLoader() {}

  public static Icon findIcon(String path, Class<?> resourceClass) {
    URL url = resourceClass.getResource(path);
    return url == null ? null : new ImageIcon(url);
  }
}
