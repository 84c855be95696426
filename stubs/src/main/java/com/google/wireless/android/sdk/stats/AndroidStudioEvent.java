// Stand-in for the IDE host: a usage event, with the categories and kinds the plugin logs.
package com.google.wireless.android.sdk.stats;

public final class AndroidStudioEvent {
  public enum EventCategory { TEST_RECORDER, FIREBASE_ASSISTANT }

  public enum EventKind {
    TEST_RECORDER_RECORD_ROBO_SCRIPT,
    FIREBASE_ASSISTANT_CONNECT_REQUESTED,
    FIREBASE_ASSISTANT_ATTEMPT_LOGIN,
    FIREBASE_ASSISTANT_LOGIN_SUCCESS
  }

  private final String text;

  private AndroidStudioEvent(Builder builder) {
    // Protobuf prints text format and its setters reject null; here unset or null fields print as
    // null.
    text = builder.category + " " + builder.kind + " project=" + builder.projectId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return text;
  }

  public static final class Builder {
    private EventCategory category;
    private EventKind kind;
    private String projectId;

    public Builder setCategory(EventCategory category) {
      this.category = category;
      return this;
    }

    public Builder setKind(EventKind kind) {
      this.kind = kind;
      return this;
    }

    public Builder setProjectId(String projectId) {
      this.projectId = projectId;
      return this;
    }

    public AndroidStudioEvent build() {
      return new AndroidStudioEvent(this);
    }
  }
}
