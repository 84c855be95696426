// Stand-in for the IDE host: the usage event of app insights, with the sources of a fetch.
package com.google.wireless.android.sdk.stats;

public final class AppQualityInsightsUsageEvent {
  private AppQualityInsightsUsageEvent() {}

  public static final class AppQualityInsightsFetchDetails {
    private AppQualityInsightsFetchDetails() {}

    public enum FetchSource { REFRESH, FILTER }
  }
}
