/*
 * Copies only the display name and display version from a report group's operating system proto
 * into an OperatingSystemInfo; no other proto fields are carried over.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.OperatingSystemInfo
import com.google.firebase.crashlytics.v1main.ReportGroup

/** Transforms OperatingSystem proto to OperatingSystemInfo domain model. */
internal object OperatingSystemFromReportGroup : (ReportGroup) -> OperatingSystemInfo {
  override fun invoke(reportGroup: ReportGroup) =
    OperatingSystemInfo(
      displayVersion = reportGroup.operatingSystem.displayVersion,
      displayName = reportGroup.operatingSystem.displayName,
    )
}
