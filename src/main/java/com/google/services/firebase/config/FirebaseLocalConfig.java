/*
 * Reads a module's google-services.json once at construction: the project id and number, and a map
 * from each Android client's package name to its mobile SDK app id. Any read or shape error is not
 * thrown but turned into a message in configErrors, so callers check getConfigErrors before using
 * the other values, as FirebaseConfig does.
 */
package com.google.services.firebase.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.services.firebase.FirebaseBundle;
import com.intellij.openapi.module.Module;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A module's local Firebase configuration: its google-services.json.
 */
public final class FirebaseLocalConfig {
  public static final String FILE_NAME = "google-services.json";

  private final String projectId;
  private final String projectNumber;
  /**
   * Filled while parsing; after an error it keeps whatever clients were read before the failure.
   */
  private final Map<String, String> mobileSdkAppIds = new HashMap<>();
  private final String configErrors;

  private FirebaseLocalConfig(File file) {
    String id = null;
    String number = null;
    String errors = null;
    try (Reader reader = Files.newBufferedReader(file.toPath())) {
      JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
      // A missing or mistyped key makes these Gson calls throw a RuntimeException such as
      // NullPointerException or IllegalStateException, caught below.
      id = root.getAsJsonObject("project_info").get("project_id").getAsString();
      number = root.getAsJsonObject("project_info").get("project_number").getAsString();
      for (JsonElement client : root.getAsJsonArray("client")) {
        JsonObject info = client.getAsJsonObject().getAsJsonObject("client_info");
        // A package name listed twice keeps the app id of the last client.
        mobileSdkAppIds.put(info.getAsJsonObject("android_client_info").get("package_name").getAsString(),
            info.get("mobilesdk_app_id").getAsString());
      }
    } catch (IOException | RuntimeException e) {
      errors = FirebaseBundle.message("firebaseLocalConfig.error.invalid", file.getPath());
    }
    projectId = id;
    projectNumber = number;
    configErrors = errors;
  }

  /**
   * @return null when the module has no google-services.json.
   */
  @Nullable
  public static FirebaseLocalConfig fromModule(Module module) {
    File file = new File(module.getModuleDir(), FILE_NAME);
    // A directory with that name also counts as absent.
    return file.isFile() ? new FirebaseLocalConfig(file) : null;
  }

  /**
   * @return null when the file is a valid configuration.
   */
  @Nullable
  public String getConfigErrors() {
    return configErrors;
  }

  public Set<String> getMyClientsPackageNames() {
    return mobileSdkAppIds.keySet();
  }

  public String getMobileSdkAppId(String packageName) {
    return mobileSdkAppIds.get(packageName);
  }

  public String getProjectId() {
    return projectId;
  }

  public String getProjectNumber() {
    return projectNumber;
  }

  public static class InvalidLocalConfigException extends Exception {
    public InvalidLocalConfigException(String message) {
      super(message);
    }
  }
}
