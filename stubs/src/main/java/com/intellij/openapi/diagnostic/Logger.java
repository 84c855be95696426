// Stand-in for the IDE host: the host's log, written to java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public final class Logger {
  private final java.util.logging.Logger log;

  private Logger(String name) {
    log = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getInstance(Class<?> cl) {
    // The category is the bare class name, where IntelliJ prefixes it with #.
    return new Logger(cl.getName());
  }

  public void debug(String message) {
    log.fine(message);
  }

  public void info(String message) {
    log.info(message);
  }

  public void warn(String message) {
    log.warning(message);
  }

  public void warn(String message, Throwable t) {
    log.log(Level.WARNING, message, t);
  }

  public void error(String message, Throwable t) {
    log.log(Level.SEVERE, message, t);
  }
}
