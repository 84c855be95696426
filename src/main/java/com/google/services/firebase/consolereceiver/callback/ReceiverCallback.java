package com.google.services.firebase.consolereceiver.callback;

import org.jetbrains.annotations.Nullable;

/**
 * Told by a receiver's handler how the Console's request went.
 */
public interface ReceiverCallback {
  void onSuccess(String message);

  void onFailure(String message, @Nullable Throwable exception);
}
