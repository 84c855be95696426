// Stand-in for the IDE host: the assistant's colours and HTML panes.
package com.android.tools.idea.assistant.view;

import java.awt.Color;
import javax.swing.JEditorPane;
import javax.swing.UIManager;

public final class UIUtils {
  private UIUtils() {}

  public static String getCssColor(Color color) {
    return String.format("#%06x", color.getRGB() & 0xffffff);
  }

  public static Color getBackgroundColor() {
    return UIManager.getColor("Panel.background");
  }

  public static Color getAsStandardBackgroundColor() {
    return UIManager.getColor("TextPane.background");
  }

  public static Color getSecondaryColor() {
    return Color.GRAY;
  }

  public static Color getSeparatorColor() {
    return UIManager.getColor("Separator.foreground");
  }

  public static Color getSuccessColor() {
    return new Color(0x388e3c);
  }

  public static Color getFailureColor() {
    return new Color(0xd32f2f);
  }

  public static void setHtml(JEditorPane pane, String body, String css) {
    pane.setContentType("text/html");
    pane.setEditable(false);
    pane.setText("<html><head><style>" + css + "</style></head><body>" + body + "</body></html>");
  }
}
