package com.google.services.firebase.action.connect;

import com.android.tools.idea.assistant.AssistActionHandler;
import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.assistant.view.UIUtils;
import com.android.tools.idea.gradle.project.GradleProjectInfo;
import com.android.tools.idea.gradle.project.sync.hyperlink.OpenUrlHyperlink;
import com.google.common.collect.ImmutableMap;
import com.google.services.firebase.FirebaseAnalyticsProvider;
import com.google.services.firebase.FirebaseBundle;
import com.google.services.firebase.config.AndroidClient;
import com.google.services.firebase.config.FirebaseConfig;
import com.google.services.firebase.config.FirebaseLocalConfig;
import com.google.services.firebase.consolereceiver.CancellableReceiver;
import com.google.services.firebase.consolereceiver.ReceiverResult;
import com.google.services.firebase.view.FirebaseUiUtils;
import com.google.services.firebase.view.SelectModuleDialog;
import com.google.wireless.android.sdk.stats.AndroidStudioEvent;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTextPane;

import org.jetbrains.android.facet.AndroidFacet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assistant action to connect Firebase to an existing Android application.
 */
@SuppressWarnings("UnstableApiUsage")
public final class FirebaseConnectAction implements AssistActionHandler {
  private static final Logger LOGGER = Logger.getInstance(FirebaseConnectAction.class);

  private static final String CONSOLE_CONNECT_BASE_URL = "https://console.firebase.google.com/u/0/androidstudio/connectapp";
  private static final String SETUP_DOC_URL = "https://firebase.google.com/docs/android/setup";

  private static final AndroidClient EMPTY_ANDROID_CLIENT = AndroidClient.createClient("", "", false);

  protected static final String ACTION_KEY = "firebase.connect";

  public FirebaseConnectAction() {}

  @Override
  public void handleAction(@NotNull final ActionData actionData, @NotNull final Project project) {

    ApplicationManager.getApplication().assertIsDispatchThread();
    // Starting user action
    new FirebaseAnalyticsProvider.Logger(
        AndroidStudioEvent.EventKind.FIREBASE_ASSISTANT_CONNECT_REQUESTED)
        .withProject(project)
        .log();

    Module androidModule = getAndroidModuleToConnect(project);

    // No module available to use.
    // Could be because there was no eligible android module found, or the user canceled the flow.
    if (androidModule == null) {
      return;
    }

    try {
      FirebaseUiUtils.checkGradleState(androidModule);
    } catch (FirebaseUiUtils.GradleStateException ex) {
      Messages.showWarningDialog(androidModule.getProject(),
        FirebaseBundle.message("firebaseService.userError.gradleSyncNeeded"),
        FirebaseBundle.message("firebase.service.dialog.title"));
      return;
    }

    // Prepare the connect flow from the module's local Firebase configuration.
    new PrepareConnectDialogTask(androidModule).queue();
  }


  @NotNull
  @Override
  public String getId() {
    return ACTION_KEY;
  }

  /**
   * Returns the android module for connect to use on success, null on failure.
   */
  @Nullable
  private Module getAndroidModuleToConnect(Project project) {

    List<Module> firebaseProjectCandidates =
        filterEligibleModules(GradleProjectInfo.getInstance(project).getAndroidModules());

    if (firebaseProjectCandidates.isEmpty()) {
      FirebaseUiUtils.showTrackedErrorBalloon(project, null,
          "firebaseConnectAction.userError.couldNotFindAndroidModule");
      return null;
    }

    Module selectedModule;
    // If there's only a single candidate to Connect, automatically select that one.
    if (firebaseProjectCandidates.size() == 1) {
      selectedModule = firebaseProjectCandidates.get(0);
      LOGGER.debug("Found one Firebase project:" + selectedModule.getName());
    } else {
      // There's more than one. Pop a dialog to ask the user which one they want to connect.
      SelectModuleDialog moduleDialog = new SelectModuleDialog(project, firebaseProjectCandidates);
      // Exit if the user doesn't choose anything from the dialog.
      if (!moduleDialog.showAndGet()) {
        return null;
      }
      selectedModule = moduleDialog.getSelectedModule();
      LOGGER.debug("Selected project: " + selectedModule.getName() + " to connect to Firebase");
    }

    return selectedModule;
  }

  private static List<Module> filterEligibleModules(Collection<? extends Module> androidModules) {
    return androidModules.stream()
        // Only interested in Android applications
        .filter(m -> {
          AndroidFacet androidFacet = AndroidFacet.getInstance(m);
          return (androidFacet != null) && androidFacet.getConfiguration().isAppProject();
        })
        .collect(Collectors.toList());
  }

  /**
   * A small task which looks up a registerable AndroidClient for this module in its local
   * configuration, then starts the connect flow, asking first if the module is already connected.
   */
  private static final class PrepareConnectDialogTask extends Task.Modal {

    @NotNull private final Module androidModule;

    public PrepareConnectDialogTask(@NotNull Module androidModule) {
      super(
          androidModule.getProject(),
          FirebaseBundle.message("ui.connect.dialog.action.preconnect.start"),
          true);
      this.androidModule = androidModule;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      indicator.setIndeterminate(true);

      FirebaseConfig localClientInfo;
      try {
        localClientInfo = new FirebaseConfig(androidModule, Collections.emptyList());
      } catch (FirebaseLocalConfig.InvalidLocalConfigException e) {
        FirebaseUiUtils.showErrorBalloon(
            androidModule.getProject(), e.getMessage(), e);
        return;
      }

      if (indicator.isCanceled()) {
        return;
      }

      if (localClientInfo.getRegisterableAndroidClients().isEmpty()) {
        FirebaseUiUtils.showErrorBalloon(
          androidModule.getProject(),
          FirebaseBundle.message("ui.connect.dialog.error.no.clients"), null);
        return;
      }

      // Retrieve a client with an associated package name to use during connect.
      String packageName =
          localClientInfo
              .getRegisterableAndroidClients()
              .stream()
              .findFirst()
              .orElse(EMPTY_ANDROID_CLIENT)
              .getPackageName();

      if (packageName.isEmpty()) {
        FirebaseUiUtils.showErrorBalloon(
          androidModule.getProject(),
          "AndroidClientFound does not contain a package name",
          /* throwable = */ null);
        return;
      }

      if (localClientInfo.isLocalConfigPresent()) {
        // This app appears to already be connected. Let the user confirm that they want to reconnect
        // before continuing.
        showAlreadyConnectedDialog(packageName,
          localClientInfo.getLocalFirebaseConfigProjectId(),
          androidModule);
      } else {
        // This does not appear to already be connected. This is the default state. Begin the connect
        // flow.
        new ConnectDialogTask(androidModule, packageName).queue();
      }
    }

    private static void showAlreadyConnectedDialog(
      @NotNull String packageName,
      @NotNull String projectDisplayName,
      @NotNull Module androidApplicationModule) {

      // Basic HTML layout for the dialog body.
      final String EXTRA_CSS = "body { padding-bottom: 10px; background-color: "
                               + UIUtils.getCssColor(UIUtils.getAsStandardBackgroundColor())
                               + "; width: 500px; }";

      ApplicationManager.getApplication().invokeLater(() -> {
        JTextPane dialogBody = new JTextPane();
        UIUtils.setHtml(dialogBody,
                        FirebaseBundle.message("connect.reconnect.dialog.matchFoundWithName",
                                               projectDisplayName),
                        EXTRA_CSS);

        // Ask the user if they want to reconnect to this Firebase project.
        // If so, open the Console's wizard and write a new google-services.json
        DialogBuilder dialogBuilder = new DialogBuilder(androidApplicationModule.getProject());
        dialogBuilder.setTitle(FirebaseBundle.message("connect.reconnect.dialog.title"));
        dialogBuilder.setCenterPanel(dialogBody);
        dialogBuilder.removeAllActions();
        dialogBuilder.addOkAction();
        dialogBuilder.addCancelAction();

        // Re-queue the connect action if the user clicks 'OK'
        if (dialogBuilder.show() == DialogWrapper.OK_EXIT_CODE) {
          new ConnectDialogTask(androidApplicationModule, packageName).queue();
        }
      });

    }

  }

  /**
   * A small task to open the Console in the system's web browser so the user can complete the
   * Firebase connect process.
   */
  private static final class ConnectDialogTask extends Task.Modal {

    @NotNull private final Module androidModule;
    @NotNull private final String packageName;

    public ConnectDialogTask(@NotNull Module androidModule, @NotNull String packageName) {
      super(androidModule.getProject(),
            FirebaseBundle.message("ui.connect.dialog.action.connect.start"), true);
      this.androidModule = androidModule;
      this.packageName = packageName;
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
      try {
        try (CancellableReceiver receiver =
               new CancellableReceiver(ConnectProjectCallbackHandler.getFactory(androidModule))) {
          receiver.start();
          // Now that the local webserver is started and we've received a port, open the
          // browser to the wizard.
          BrowserUtil.browse(
              generateConsoleConnectUrl(receiver.getPort(), packageName, /* accountEmail= */ null));
          // Wait for our callback or until our indicator is canceled by the user.
          ReceiverResult result = receiver.waitForRequest(progressIndicator::isCanceled);
          if (result.status == ReceiverResult.Status.SUCCESS) {
            FirebaseUiUtils.showInfoBalloonWithLink(
              androidModule.getProject(),
              result.resultMessage,
              new OpenUrlHyperlink(
              SETUP_DOC_URL,
              FirebaseBundle.message("firebase.service.notification.connect.process.complete.learnMore")));
            FirebaseConnectStateManager.setCompletableState(androidModule, false);
          } else {
            FirebaseUiUtils.showErrorBalloon(
              androidModule.getProject(), result.resultMessage, result.exception);
          }
        }
      } catch (Exception e) {
        LOGGER.warn("Exception while running FirebaseConnect local server.", e);
        FirebaseUiUtils.showErrorBalloon(
          androidModule.getProject(), FirebaseBundle.message("firebaseConnectAction.userError.couldNotConnect"), e);
      }
    }

    private String generateConsoleConnectUrl(
        int localPort, String packageName, @Nullable String accountEmail) {
      String params =
          mapAsUrlParameters(
              ImmutableMap.of(
                  "forceCheckTos", "true",
                  "localPort", Integer.toString(localPort),
                  "packageName", packageName,
                  "projectDisplayName", androidModule.getProject().getName()));

      if (accountEmail != null && !accountEmail.isEmpty()) {
        params += String.format("&accountEmail=%s", URLEncoder.encode(accountEmail, StandardCharsets.UTF_8));
      }

      return String.format("%s?%s", CONSOLE_CONNECT_BASE_URL, params);
    }

    private String mapAsUrlParameters(ImmutableMap<String, String> params) {
      return params
          .entrySet()
          .stream()
          .map(e -> String.format("%s=%s", e.getKey(), URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)))
          .collect(Collectors.joining("&"));
    }
  }
}
