package com.google.services.firebase.action.connect;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.services.firebase.FirebaseBundle;
import com.google.services.firebase.config.AndroidConfigManager;
import com.google.services.firebase.config.AndroidConfigManagerImpl;
import com.google.services.firebase.consolereceiver.callback.CancellableReceiverHandlerFactory;
import com.google.services.firebase.consolereceiver.callback.ReceiverCallback;
import com.google.services.firebase.consolereceiver.validator.RequestValidator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * The handler run when the local web server at http://127.0.0.1:$port receives a callback for a
 * specific port. Handles validating inputs from the Console, writing `google-services.json` file to
 * disk, and status callback.
 */
public class ConnectProjectCallbackHandler extends AbstractHandler {
  private static final Logger LOGGER = Logger.getInstance(ConnectProjectCallbackHandler.class);
  // Only the Console's page may send the project's config: a browser names the sending page's origin.
  private static final String CONSOLE_ORIGIN = "https://console.firebase.google.com";
  public static final ImmutableList<RequestValidator> REQUEST_VALIDATORS =
      ImmutableList.of(request -> CONSOLE_ORIGIN.equals(request.getHeader("Origin")));

  // The callback that will be notified of success or failure for this callback handler.
  private final ReceiverCallback callback;
  private final Module androidModule;
  private final AndroidConfigManager androidConfigManager;
  private final Gson gson = new Gson();

  ConnectProjectCallbackHandler(ReceiverCallback callback, Module androidModule) {
    this(callback, androidModule, new AndroidConfigManagerImpl());
  }

  ConnectProjectCallbackHandler(ReceiverCallback callback, Module androidModule,
      AndroidConfigManager androidConfigManager) {
    this.callback = callback;
    this.androidModule = androidModule;
    this.androidConfigManager = androidConfigManager;
  }

  /**
   * The core processing logic that runs after the server receives an expected request from the
   * Console. Here we read the request, write the generated `google-services.json` file to disk, and
   * respond to the Console to signal success or failure.
   */
  @Override
  public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
      throws IOException, ServletException {
    if(request instanceof Request) {
      Request baseRequest = (Request) request;
      baseRequest.setHandled(true);
    }


    if (!isValid(request)) {
      fail(response, "Received an invalid request.", null);
      return;
    }
    ConnectProjectPayload payload = getRequestPayload(request);

    // Fail out if either the content is not present or missing (or malformed) required fields.
    if (payload == null || !payload.isValid()) {
      fail(response, "BAD REQUEST: Invalid payload", null);
      return;
    }

    LOGGER.info("Got non-empty request from the Console, writing file and signaling.");
    // Write the generated google-services.json file.
    try {
      androidConfigManager.writeAndroidConfig(payload.getServicesJson(), androidModule);
    } catch (IOException ex) {
      fail(response,
          FirebaseBundle.message("firebaseConnectAction.userError.couldNotWriteConfig"),
          ex);
      return;
    }

    // Finish the request
    replyWithSuccess(request, response);

    // Complete the connect flow
    callback.onSuccess(
        FirebaseBundle.message("firebase.service.notification.connect.process.complete",
          payload.getPackageName(),
          payload.getProjectId()));
  }

  /**
   * On failure updates the user and receiver with false + error information.
   */
  private void fail(HttpServletResponse response, String errorMessage, Throwable e) throws IOException {
    LOGGER.info(errorMessage);

    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    respondWithResource("/console_connect_error.html", response);
    response.flushBuffer();
    callback.onFailure(errorMessage, e);
  }

  /**
   * On success responds to the user with the success page.
   */
  private void replyWithSuccess(HttpServletRequest request, HttpServletResponse response)
          throws IOException {
    response.setStatus(HttpServletResponse.SC_OK);
    respondWithResource("/console_connect_success.html", response);
    response.flushBuffer();
  }
  
  private void respondWithResource(String resourceUri, HttpServletResponse response)
      throws IOException {
    response.setContentType("text/html");
    try (InputStream inputStream = ConnectProjectCallbackHandler.class.getResourceAsStream(resourceUri)) {
      OutputStream outputStream = response.getOutputStream();

      // A known length lets the Console read the whole page though the receiver closes right after.
      byte[] page = ByteStreams.toByteArray(inputStream);
      response.setContentLength(page.length);
      outputStream.write(page);
      outputStream.flush();
    }
  }


  private boolean isValid(HttpServletRequest request) {
    return REQUEST_VALIDATORS.stream().allMatch(validator -> validator.isValid(request));
  }

  /**
   * Builds the request payload from the request parameters; may return null.
   */
  @Nullable
  private ConnectProjectPayload getRequestPayload(HttpServletRequest request) throws IOException {
    return ConnectProjectPayload.newBuilder()
        .setUserEmail(request.getParameter("userEmail"))
        .setProjectNumber(request.getParameter("projectNumber"))
        .setProjectId(request.getParameter("projectId"))
        .setPackageName(request.getParameter("packageName"))
        .setBase64ServicesJson(request.getParameter("servicesJson"))
        .build();
  }

  public static CancellableReceiverHandlerFactory getFactory(
      @NotNull Module androidModule) {

    return (callback) -> new ConnectProjectCallbackHandler(callback, androidModule);
  }

}
