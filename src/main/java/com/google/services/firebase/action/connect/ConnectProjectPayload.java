/*
 * Holds the connect payload sent from the Console and checks it before use. A Builder collects the
 * raw strings; the constructor decodes the base64 google-services.json to UTF-8 text once, and
 * isValid then requires every field and the decoded text to be non-empty and the text to parse as
 * a JSON object.
 */
package com.google.services.firebase.action.connect;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Stream;

/**
 * What the Console sends when a module is connected: the Firebase project and the module's
 * google-services.json, base64 encoded.
 */
public final class ConnectProjectPayload {
  private final String userEmail;
  private final String projectNumber;
  private final String projectId;
  private final String packageName;
  private final String servicesJson;

  private ConnectProjectPayload(Builder builder) {
    userEmail = builder.userEmail;
    projectNumber = builder.projectNumber;
    projectId = builder.projectId;
    packageName = builder.packageName;
    String json;
    try {
      // A null input and a string that is not valid base64 both leave servicesJson null, which
      // isValid then rejects, instead of build throwing.
      json = builder.base64ServicesJson == null ? null
          : new String(Base64.getDecoder().decode(builder.base64ServicesJson), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      json = null;
    }
    servicesJson = json;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Every field is present and the services JSON decodes to a JSON object.
   */
  public boolean isValid() {
    // Empty strings count as missing, just like null.
    if (Stream.of(userEmail, projectNumber, projectId, packageName, servicesJson).anyMatch(s -> s == null || s.isEmpty())) {
      return false;
    }
    try {
      // Gson throws on malformed text; well-formed text that is an array or scalar, such as "[]",
      // also fails because only an object passes.
      return JsonParser.parseString(servicesJson).isJsonObject();
    } catch (RuntimeException e) {
      return false;
    }
  }

  public String getServicesJson() {
    return servicesJson;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getProjectId() {
    return projectId;
  }

  public static final class Builder {
    private String userEmail;
    private String projectNumber;
    private String projectId;
    private String packageName;
    private String base64ServicesJson;

    public Builder setUserEmail(String userEmail) {
      this.userEmail = userEmail;
      return this;
    }

    public Builder setProjectNumber(String projectNumber) {
      this.projectNumber = projectNumber;
      return this;
    }

    public Builder setProjectId(String projectId) {
      this.projectId = projectId;
      return this;
    }

    public Builder setPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public Builder setBase64ServicesJson(String base64ServicesJson) {
      this.base64ServicesJson = base64ServicesJson;
      return this;
    }

    /**
     * Performs no checks; any field values are accepted and left to isValid.
     */
    public ConnectProjectPayload build() {
      return new ConnectProjectPayload(this);
    }
  }
}
