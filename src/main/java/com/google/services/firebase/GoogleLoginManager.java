package com.google.services.firebase;

import com.google.gct.login.GoogleLogin;
import com.google.gct.login.InvalidThreadTypeException;
import com.google.services.firebase.view.FirebaseUiUtils;
import com.google.wireless.android.sdk.stats.AndroidStudioEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

class GoogleLoginManager {
  private final GoogleLogin googleLogin;
  private final Project project;
  private final Runnable successCallback;
  private final Runnable errorCallback;

  private GoogleLoginManager(GoogleLogin googleLogin, Project project, Runnable successCallback, Runnable errorCallback) {
    this.googleLogin = googleLogin;
    this.project = project;
    this.successCallback = successCallback;
    this.errorCallback = errorCallback;
  }

  private void logMeIn() {
    try {
      new FirebaseAnalyticsProvider.Logger(AndroidStudioEvent.EventKind.FIREBASE_ASSISTANT_ATTEMPT_LOGIN)
              .withProject(project).log();

      // Completion is posted with invokeLater, so the callbacks run on the UI thread whichever
      // thread the login flow ends on.
      GoogleLogin.promptToLogIn(null, () -> ApplicationManager.getApplication().invokeLater(this::onLoginComplete));
    } catch (InvalidThreadTypeException invalidThreadException) {
      // The attempt event has already been logged at this point, and neither callback runs.
      FirebaseUiUtils.showTrackedErrorBalloon(project, invalidThreadException, "firebaseService.internalError.couldNotVerifySignIn");
    }

  }

  private void onLoginComplete() {
    // Checked again after the flow, so a cancelled or failed prompt reaches errorCallback.
    if (googleLogin.isLoggedIn()) {
      new FirebaseAnalyticsProvider.Logger(AndroidStudioEvent.EventKind.FIREBASE_ASSISTANT_LOGIN_SUCCESS)
              .withProject(project).log();

      successCallback.run();
    } else {
      errorCallback.run();
    }
  }

  /**
   * Given a project, checks if the Google user is logged in. If not, prompts the user to log in.
   * The success runnable will run after the logged in user has completed the login flow.
   * The error runnable will run if the user does not successfully complete the login flow.
   */
  static void login(@NotNull Project project, @NotNull Runnable success, @NotNull Runnable error) {
    GoogleLogin googleLogin = GoogleLogin.getInstance();

    // If already logged in, success runs synchronously on the caller's thread and no attempt is
    // logged.
    if (googleLogin.isLoggedIn())
      success.run();
    else
      new GoogleLoginManager(googleLogin, project, success, error).logMeIn();
  }
}
