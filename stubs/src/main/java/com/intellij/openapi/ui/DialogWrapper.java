// Stand-in for the IDE host: a dialog on the console. It prints its title and content and reads
// one line: "cancel" cancels it; any other line accepts it, choosing that item of a combo box.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.io.IOException;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private String title = "";
  private JComponent centerPanel;
  private int exitCode = CANCEL_EXIT_CODE;

  protected DialogWrapper(Project project) {}

  protected abstract JComponent createCenterPanel();

  protected void init() {
    centerPanel = createCenterPanel();
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void show() {
    String content = "";
    try {
      if (centerPanel instanceof JTextComponent text) {
        content = text.getDocument().getText(0, text.getDocument().getLength()).trim();
      } else if (centerPanel instanceof JComboBox<?> box) {
        content = String.valueOf(box.getSelectedItem());
      }
    } catch (BadLocationException ignored) {
    }
    System.out.println("[dialog] " + title + ": " + content + " [OK/cancel]");
    String answer = readLine();
    if (centerPanel instanceof JComboBox<?> box && !answer.isEmpty()) {
      box.setSelectedItem(answer);
    }
    exitCode = answer.equalsIgnoreCase("cancel") ? CANCEL_EXIT_CODE : OK_EXIT_CODE;
  }

  public boolean showAndGet() {
    show();
    return exitCode == OK_EXIT_CODE;
  }

  public int getExitCode() {
    return exitCode;
  }

  /** Reads byte by byte, so no input meant for a later dialog is consumed. */
  private static String readLine() {
    StringBuilder line = new StringBuilder();
    try {
      for (int c = System.in.read(); c != -1 && c != '\n'; c = System.in.read()) {
        line.append((char) c);
      }
    } catch (IOException ignored) {
    }
    return line.toString().trim();
  }
}
