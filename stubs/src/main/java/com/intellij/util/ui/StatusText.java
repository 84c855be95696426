// Stand-in for the IDE host: lines of status text painted centred over their component while visible.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class StatusText {
  private record Fragment(String text, AttributeSet attributes) {}

  private final JComponent owner;
  private final List<List<Fragment>> lines = new ArrayList<>();
  private Font font;

  /**
   * This stub starts with no lines, unlike the host's status text, which starts with a default
   * message.
   */
  protected StatusText(JComponent owner) {
    this.owner = owner;
  }

  protected abstract boolean isStatusVisible();

  public StatusText clear() {
    lines.clear();
    owner.repaint();
    return this;
  }

  public StatusText setText(String text) {
    return clear().appendText(text);
  }

  public StatusText appendText(String text) {
    return appendText(text, SimpleAttributeSet.EMPTY);
  }

  public StatusText appendText(String text, AttributeSet attributes) {
    if (lines.isEmpty()) {
      lines.add(new ArrayList<>());
    }
    lines.get(lines.size() - 1).add(new Fragment(text, attributes));
    owner.repaint();
    return this;
  }

  /**
   * This stub ignores the listener, so the line is plain text, where the host makes it clickable.
   */
  public StatusText appendLine(String text, AttributeSet attributes, ActionListener listener) {
    lines.add(new ArrayList<>());
    return appendText(text, attributes);
  }

  /**
   * Here secondary text is only one more line, while the host keeps it in a separate part below
   * the main text.
   */
  public StatusText appendSecondaryText(String text, AttributeSet attributes, ActionListener listener) {
    return appendLine(text, attributes, listener);
  }

  /** The lines, one per row of text. */
  public String getText() {
    return lines.stream()
        .map(line -> line.stream().map(Fragment::text).collect(Collectors.joining()))
        .collect(Collectors.joining("\n"));
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
  }

  public void paint(Component component, Graphics g) {
    if (!isStatusVisible()) {
      return;
    }
    Font base = font != null ? font : g.getFont();
    int lineHeight = g.getFontMetrics(base).getHeight();
    int y = (component.getHeight() - lineHeight * lines.size()) / 2;
    for (List<Fragment> line : lines) {
      int width = 0;
      for (Fragment f : line) {
        width += g.getFontMetrics(fontOf(f, base)).stringWidth(f.text());
      }
      int x = (component.getWidth() - width) / 2;
      for (Fragment f : line) {
        FontMetrics metrics = g.getFontMetrics(fontOf(f, base));
        g.setFont(metrics.getFont());
        g.setColor(f.attributes().isDefined(StyleConstants.Foreground)
            ? StyleConstants.getForeground(f.attributes()) : component.getForeground());
        g.drawString(f.text(), x, y + metrics.getAscent());
        x += metrics.stringWidth(f.text());
      }
      y += lineHeight;
    }
  }

  private static Font fontOf(Fragment fragment, Font base) {
    return StyleConstants.isBold(fragment.attributes()) ? base.deriveFont(Font.BOLD) : base;
  }
}
