// Stand-in for the IDE host: an Android module's synced model, read from the plainest module
// description: module.properties with applicationId, variants (comma separated) and
// selectedVariant. A module without variants has no model, as an unsynced one.
package com.android.tools.idea.gradle.project.model;

import com.intellij.openapi.module.Module;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class GradleAndroidModel {
  private final Properties properties;

  private GradleAndroidModel(Properties properties) {
    this.properties = properties;
  }

  public static GradleAndroidModel get(Module module) {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(new File(module.getModuleDir(), "module.properties"))) {
      properties.load(reader);
    } catch (IOException e) {
      return null;
    }
    return properties.getProperty("variants", "").isBlank() ? null : new GradleAndroidModel(properties);
  }

  public String getApplicationId() {
    return properties.getProperty("applicationId");
  }

  public List<String> getVariantNames() {
    return Arrays.stream(properties.getProperty("variants").split(",")).map(String::trim).toList();
  }

  public Variant getSelectedVariant() {
    return new Variant(properties.getProperty("selectedVariant", getVariantNames().get(0)));
  }

  public static final class Variant {
    private final String name;

    Variant(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return name;
    }
  }
}
