/*
 * A JButton with no border and no filled background, blue text and a hand cursor, so it looks like
 * a link.
 */
package com.google.services.firebase.view;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button drawn as a link.
 */
public class LinkButton extends JButton {
  public LinkButton(String text) {
    super(text);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setForeground(new Color(0x589df6));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }
}
