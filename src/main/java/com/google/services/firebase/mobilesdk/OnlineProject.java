package com.google.services.firebase.mobilesdk;

import java.util.List;

/**
 * A Firebase or Google Cloud project of the signed-in user.
 */
public class OnlineProject {
  private final String displayName;
  private final List<String> androidClientPackageNames;
  private final int numIosApps;
  private final boolean editable;
  private final boolean requiredFirebaseMigration;
  private final boolean showDataSharingSetting;

  public OnlineProject(String displayName, List<String> androidClientPackageNames, int numIosApps, boolean editable,
      boolean requiredFirebaseMigration, boolean showDataSharingSetting) {
    this.displayName = displayName;
    this.androidClientPackageNames = androidClientPackageNames;
    this.numIosApps = numIosApps;
    this.editable = editable;
    this.requiredFirebaseMigration = requiredFirebaseMigration;
    this.showDataSharingSetting = showDataSharingSetting;
  }

  public String getDisplayName() {
    return displayName;
  }

  /** The package names of the project's Android apps. */
  public List<String> getAndroidFirebaseClientSummaries() {
    return androidClientPackageNames;
  }

  public int getNumIosApps() {
    return numIosApps;
  }

  public boolean isEditable() {
    return editable;
  }

  /** A Google Cloud project that is not yet a Firebase project. */
  public boolean isRequiredFirebaseMigration() {
    return requiredFirebaseMigration;
  }

  public boolean shouldShowProjectDataSharingSetting() {
    return showDataSharingSetting;
  }
}
