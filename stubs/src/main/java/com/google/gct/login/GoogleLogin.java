// Stand-in for the IDE host: the Google sign-in. The signed-in account comes from the setting
// gct.login.email, its OAuth token from gct.login.token; the sign-in prompt signs in the account of
// gct.login.prompt.email (none: the user closed the prompt).
package com.google.gct.login;

import com.intellij.openapi.application.ApplicationManager;
import java.io.IOException;
import javax.swing.SwingUtilities;

public class GoogleLogin {
  private volatile String email = System.getProperty("gct.login.email");

  public static GoogleLogin getInstance() {
    return ApplicationManager.getApplication().getService(GoogleLogin.class);
  }

  /** Must be called on the UI thread; onComplete runs when the prompt ends. */
  public static void promptToLogIn(String message, Runnable onComplete) throws InvalidThreadTypeException {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new InvalidThreadTypeException("The sign-in prompt needs the UI thread");
    }
    getInstance().email = System.getProperty("gct.login.prompt.email");
    onComplete.run();
  }

  public boolean isLoggedIn() {
    return email != null;
  }

  public boolean isConnected() {
    return isLoggedIn();
  }

  public String getActiveUser() {
    return email;
  }

  public String getEmail() {
    return email;
  }

  public boolean logOut(boolean showPrompt) {
    email = null;
    return true;
  }

  public String fetchOAuth2Token() throws IOException {
    return isLoggedIn() ? System.getProperty("gct.login.token") : null;
  }
}
