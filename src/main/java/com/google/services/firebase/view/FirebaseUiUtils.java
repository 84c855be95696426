/*
 * Shows the Firebase plugin's notification balloons in one notification group and checks that a
 * module has been synced before an action runs. Error balloons log their throwable as a warning.
 * The tracked variant first logs the message key and then resolves it to the message through the
 * bundle.
 */
package com.google.services.firebase.view;

import com.android.tools.idea.gradle.project.model.GradleAndroidModel;
import com.android.tools.idea.gradle.project.sync.hyperlink.OpenUrlHyperlink;
import com.google.services.firebase.FirebaseBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * Balloons of the Firebase plugin, and the checks before its actions.
 */
public final class FirebaseUiUtils {
  private static final Logger LOG = Logger.getInstance(FirebaseUiUtils.class);
  private static final String GROUP = "Firebase";

  private FirebaseUiUtils() {}

  /**
   * Logs the error under its message key, then shows the key's message.
   */
  public static void showTrackedErrorBalloon(Project project, @Nullable Throwable throwable, String messageKey) {
    // Only the key is logged here; the message and throwable are logged by showErrorBalloon.
    LOG.warn("Error shown: " + messageKey);
    showErrorBalloon(project, FirebaseBundle.message(messageKey), throwable);
  }

  public static void showErrorBalloon(Project project, String message, @Nullable Throwable throwable) {
    // The warning with a stack trace is logged only when there is a throwable; the balloon shows
    // either way.
    if (throwable != null) {
      LOG.warn(message, throwable);
    }
    new Notification(GROUP, message, NotificationType.ERROR).notify(project);
  }

  public static void showInfoBalloonWithLink(Project project, String message, OpenUrlHyperlink link) {
    // The link becomes plain text, "message text: url", inside an information balloon.
    new Notification(GROUP, message + " " + link.getText() + ": " + link.getUrl(), NotificationType.INFORMATION)
        .notify(project);
  }

  /**
   * @throws GradleStateException when the module has not been synced with Gradle.
   */
  public static void checkGradleState(Module module) throws GradleStateException {
    // A module without a Gradle model has not been synced, so the check throws a checked exception
    // that callers must handle.
    if (GradleAndroidModel.get(module) == null) {
      throw new GradleStateException("Module " + module.getName() + " has no Gradle model");
    }
  }

  /**
   * Checked, so each caller of checkGradleState has to catch or declare it.
   */
  public static class GradleStateException extends Exception {
    public GradleStateException(String message) {
      super(message);
    }
  }
}
