package com.google.services.firebase.action.connect;

import com.android.tools.idea.assistant.AssistActionState;
import com.android.tools.idea.assistant.AssistActionStateManager;
import com.android.tools.idea.assistant.datamodel.ActionData;
import com.android.tools.idea.assistant.view.StatefulButtonMessage;
import com.android.tools.idea.gradle.project.sync.GradleSyncListener;
import com.android.tools.idea.gradle.project.sync.GradleSyncState;
import com.google.common.collect.Sets;
import com.google.services.firebase.FirebaseBundle;
import com.google.services.firebase.ModuleAsyncStateManager;
import com.google.services.firebase.config.AndroidClient;
import com.google.services.firebase.config.FirebaseLocalConfig;
import com.google.services.firebase.config.GradleConfig;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles refresh requests for the {@link FirebaseConnectAction}
 */
public class FirebaseConnectStateManager extends ModuleAsyncStateManager {

  private final Set<Project> myRegisteredProjects = new HashSet<>();

  private static Logger getLog() {
    return Logger.getInstance(FirebaseConnectAction.class);
  }

  public static void setCompletableState(@NotNull Module module, boolean state) {
    for (AssistActionStateManager stateManager : AssistActionStateManager.EP_NAME.getExtensions()) {
      if (stateManager.getId().equals(FirebaseConnectAction.ACTION_KEY)) {
        FirebaseConnectStateManager manager = (FirebaseConnectStateManager) stateManager;
        manager.updateModuleState(module, state);
      }
    }
  }

  @Override
  public boolean calculateState(@NotNull Module module) {
    FirebaseLocalConfig localConfig = FirebaseLocalConfig.fromModule(module);
    if (localConfig == null || localConfig.getConfigErrors() != null) {
      return true;
    }

    GradleConfig gradleConfig = GradleConfig.fromModule(module);

    Set<String> variantsPackageNames = gradleConfig.getVariants().stream()
        .map(AndroidClient::getPackageName)
        .collect(Collectors.toSet());
    Set<String> registeredPackageNames = localConfig.getMyClientsPackageNames();

    return !Sets.difference(variantsPackageNames, registeredPackageNames).isEmpty();
  }

  @Override
  public String getTaskDisplayName() {
    return FirebaseBundle.message("firebase.service.action.label.refresh.state.action");
  }

  @NotNull
  @Override
  public String getId() {
    return FirebaseConnectAction.ACTION_KEY;
  }

  /**
   * Initializes the FirebaseConnectStateManager.
   * Subscribes to Gradle sync events of the project if not already subscribed.
   *
   * @param project The current project
   * @param data Data from FirebaseConnectAction handler
   */
  @Override
  public void init(@NotNull Project project, @NotNull ActionData data) {
    if (myRegisteredProjects.contains(project)) {
      return;
    }

    // Add project listener
    myRegisteredProjects.add(project);
    GradleSyncState.subscribe(
        project,
        new GradleSyncListener() {
          @Override
          public void syncSucceeded(@NotNull Project project) {
            updateAllModuleStates(project);
          }

          @Override
          public void syncFailed(@NotNull Project project, @NotNull String errorMessage) {
            updateAllModuleStates(project);
          }
        });
  }

  /**
   * Returns the button message for the connect action.
   *
   * Uses the message stored for the project if there is one, otherwise the given default message.
   *
   * @param project The current project
   * @param data Data from FirebaseConnectAction handler
   * @param message Current default message provided by the action handler.
   */
  @Nullable
  @Override
  public StatefulButtonMessage getStateDisplay(
      @NotNull Project project, @NotNull ActionData data, @Nullable String message) {

    AssistActionState state = getState(project, data);
    // Use the stored message for this project if it exists, otherwise use the default message
    String currentMessage = (myStateMessageMap.containsKey(project)) ?
        myStateMessageMap.get(project)
        : message;

    return new StatefulButtonMessage(
        currentMessage, state);
  }
}
