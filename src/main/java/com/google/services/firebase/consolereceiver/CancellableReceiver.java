/*
 * Runs a local Jetty server that waits for a single result from a request handler. The constructor
 * binds the server to loopback on an OS-chosen port and wires the handler's callback to finish,
 * which records only the first result and releases the latch. Callers start the server, read
 * getPort to tell the Console where to send, block in waitForRequest, then close to stop the
 * server.
 */
package com.google.services.firebase.consolereceiver;

import com.google.services.firebase.consolereceiver.callback.CancellableReceiverHandlerFactory;
import com.google.services.firebase.consolereceiver.callback.ReceiverCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;

/**
 * A local web server on 127.0.0.1 and a free port that waits for one request from the Console.
 * The first result its handler reports ends the wait.
 */
public class CancellableReceiver implements AutoCloseable {
  private final Server server = new Server();
  private final SocketConnector connector = new SocketConnector();
  /**
   * Counted down once, by the first finish call.
   */
  private final CountDownLatch done = new CountDownLatch(1);
  private volatile ReceiverResult result;

  public CancellableReceiver(CancellableReceiverHandlerFactory handlerFactory) {
    connector.setHost("127.0.0.1");
    // Port 0 lets the OS pick a free port; getPort reports the real one only after start.
    connector.setPort(0);
    server.addConnector(connector);
    server.setHandler(handlerFactory.create(new ReceiverCallback() {
      @Override
      public void onSuccess(String message) {
        finish(new ReceiverResult(ReceiverResult.Status.SUCCESS, message, null));
      }

      @Override
      public void onFailure(String message, @Nullable Throwable exception) {
        finish(new ReceiverResult(ReceiverResult.Status.FAILURE, message, exception));
      }
    }));
  }

  private synchronized void finish(ReceiverResult receiverResult) {
    if (result == null) {
      result = receiverResult;
      done.countDown();
    }
  }

  public void start() throws Exception {
    server.start();
  }

  public int getPort() {
    return connector.getLocalPort();
  }

  /**
   * Waits for the handler's result, or until isCanceled says so.
   */
  public ReceiverResult waitForRequest(BooleanSupplier isCanceled) throws InterruptedException {
    // Polls every 100 ms, so a cancel is noticed within about that time; a result already in wins
    // over a cancel.
    while (!done.await(100, TimeUnit.MILLISECONDS)) {
      if (isCanceled.getAsBoolean()) {
        return new ReceiverResult(ReceiverResult.Status.CANCELED, "Canceled", null);
      }
    }
    return result;
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }
}
