// Stand-in for the IDE host: a panel holding its content, with a loading text painted over it while loading.
package com.intellij.ui.components;

import com.intellij.openapi.Disposable;
import com.intellij.util.ui.StatusText;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.LayoutManager;
import javax.swing.JPanel;

public class JBLoadingPanel extends JPanel {
  private final JPanel content;
  private final StatusText loadingText = new StatusText(this) {
    @Override
    protected boolean isStatusVisible() {
      return loading;
    }
  }.appendText("Loading...");
  private boolean loading;

  /**
   * The parent Disposable is ignored in this stub, unlike the host's panel, which ties its loading
   * animation to it.
   */
  public JBLoadingPanel(LayoutManager manager, Disposable parent) {
    super(new BorderLayout());
    content = new JPanel(manager);
    super.addImpl(content, BorderLayout.CENTER, -1);
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    content.add(comp, constraints, index);
  }

  public void setLoadingText(String text) {
    loadingText.setText(text);
  }

  public void startLoading() {
    loading = true;
    repaint();
  }

  public void stopLoading() {
    loading = false;
    repaint();
  }

  public boolean isLoading() {
    return loading;
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    loadingText.paint(this, g);
  }
}
