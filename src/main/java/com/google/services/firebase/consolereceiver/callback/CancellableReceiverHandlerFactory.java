package com.google.services.firebase.consolereceiver.callback;

import org.mortbay.jetty.Handler;

/**
 * Makes the handler of a receiver's requests, reporting to the given callback.
 */
@FunctionalInterface
public interface CancellableReceiverHandlerFactory {
  Handler create(ReceiverCallback callback);
}
