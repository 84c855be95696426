/*
 * Immutable outcome of a receiver wait: its status, a message, and an optional exception.
 */
package com.google.services.firebase.consolereceiver;

import org.jetbrains.annotations.Nullable;

/**
 * How waiting for the Console's request ended.
 */
public final class ReceiverResult {
  public enum Status { SUCCESS, FAILURE, CANCELED }

  public final Status status;
  public final String resultMessage;
  /**
   * Null for the successes and cancels CancellableReceiver creates.
   */
  @Nullable public final Throwable exception;

  public ReceiverResult(Status status, String resultMessage, @Nullable Throwable exception) {
    this.status = status;
    this.resultMessage = resultMessage;
    this.exception = exception;
  }
}
