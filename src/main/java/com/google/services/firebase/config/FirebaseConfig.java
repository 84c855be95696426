package com.google.services.firebase.config;

import com.intellij.openapi.module.Module;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What connecting a module to Firebase works from: its local configuration and the apps of its
 * variants that can still be registered.
 */
public final class FirebaseConfig {
  private final FirebaseLocalConfig localConfig;
  private final List<AndroidClient> registerableClients;

  /**
   * @param registeredClients apps the Firebase project already has.
   */
  public FirebaseConfig(Module module, List<AndroidClient> registeredClients)
      throws FirebaseLocalConfig.InvalidLocalConfigException {
    localConfig = FirebaseLocalConfig.fromModule(module);
    if (localConfig != null && localConfig.getConfigErrors() != null) {
      throw new FirebaseLocalConfig.InvalidLocalConfigException(localConfig.getConfigErrors());
    }
    Set<String> packageNames = registeredClients.stream().map(AndroidClient::getPackageName).collect(Collectors.toSet());
    // One client per package name, the selected variant's first.
    registerableClients = GradleConfig.fromModule(module).getVariants().stream()
        .sorted(Comparator.comparing(c -> !c.isSelectedVariant()))
        .filter(c -> packageNames.add(c.getPackageName()))
        .toList();
  }

  public List<AndroidClient> getRegisterableAndroidClients() {
    return registerableClients;
  }

  public boolean isLocalConfigPresent() {
    return localConfig != null;
  }

  public String getLocalFirebaseConfigProjectId() {
    return localConfig.getProjectId();
  }
}
