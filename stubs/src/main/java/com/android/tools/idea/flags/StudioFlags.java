// Stand-in for the IDE host: each flag is a system property with a default.
package com.android.tools.idea.flags;

import java.util.function.Function;

public final class StudioFlags {
  public static final Flag<String> CRASHLYTICS_GRPC_SERVER =
      new Flag<>("crashlytics.grpc.server", "firebasecrashlytics.googleapis.com:443", s -> s);
  public static final Flag<Boolean> CRASHLYTICS_GRPC_USE_TRANSPORT_SECURITY =
      new Flag<>("crashlytics.grpc.use.transport.security", true, Boolean::parseBoolean);
  public static final Flag<Boolean> CRASHLYTICS_INSIGHT_IN_TOOLWINDOW =
      new Flag<>("crashlytics.insight.in.toolwindow", false, Boolean::parseBoolean);
  public static final Flag<Boolean> CRASHLYTICS_INTEGRATION_TEST_MODE =
      new Flag<>("crashlytics.integration.test.mode", false, Boolean::parseBoolean);
  public static final Flag<Boolean> CRASHLYTICS_TITAN_INSIGHT_PROVIDER =
      new Flag<>("crashlytics.titan.insight.provider", false, Boolean::parseBoolean);

  private StudioFlags() {}

  public static final class Flag<T> {
    private final String property;
    private final T defaultValue;
    private final Function<String, T> parser;

    Flag(String property, T defaultValue, Function<String, T> parser) {
      this.property = property;
      this.defaultValue = defaultValue;
      this.parser = parser;
    }

    public T get() {
      String value = System.getProperty(property);
      return value == null ? defaultValue : parser.apply(value);
    }
  }
}
