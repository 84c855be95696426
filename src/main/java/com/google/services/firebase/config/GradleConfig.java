/*
 * Turns a synced Android Gradle model into one AndroidClient per variant, all carrying the model's
 * single application id, with the selected variant flagged by name.
 */
package com.google.services.firebase.config;

import com.android.tools.idea.gradle.project.model.GradleAndroidModel;
import com.intellij.openapi.module.Module;

import java.util.List;

/**
 * A module's variants as its synced Gradle model gives them.
 */
public final class GradleConfig {
  private final List<AndroidClient> variants;

  private GradleConfig(List<AndroidClient> variants) {
    this.variants = variants;
  }

  /**
   * @throws IllegalStateException when the module has no synced model.
   */
  public static GradleConfig fromModule(Module module) {
    GradleAndroidModel model = GradleAndroidModel.get(module);
    if (model == null) {
      throw new IllegalStateException("No Gradle model for module " + module.getName());
    }
    String selected = model.getSelectedVariant().getName();
    // Every client gets the same package name, so FirebaseConfig's deduplication keeps at most
    // one, the selected variant.
    return new GradleConfig(model.getVariantNames().stream()
        .map(v -> AndroidClient.createClient(model.getApplicationId(), v, v.equals(selected)))
        .toList());
  }

  public List<AndroidClient> getVariants() {
    return variants;
  }
}
