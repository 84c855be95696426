/*
 * Converts the host's connection, time filter and failure type into the service's report names and
 * proto values.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.TimeIntervalFilter
import com.google.firebase.crashlytics.v1main.ErrorType
import com.google.firebase.crashlytics.v1main.Interval
import com.google.protobuf.util.Timestamps

/** The reports of an app, by the name the service gives them. */
enum class ReportCategory(val reportName: String) {
  Issues("topIssues"),
  IssueVariants("topIssueVariants"),
  Versions("topVersions"),
  Devices("topAndroidDevices"),
  OperatingSystems("topOperatingSystems");

  /**
   * Example: project number 123, app id 1:a and Versions give
   * projects/123/apps/1:a/reports/topVersions.
   */
  fun toQualifiedName(connection: Connection) =
    "projects/${connection.projectNumber}/apps/${connection.mobileSdkAppId}/reports/$reportName"
}

fun TimeIntervalFilter.toIntervalProto(): Interval {
  // The filter gives start and end as epoch millis, which become proto Timestamps.
  val (start, end) = asMillisFromNow()
  return Interval.newBuilder().setStartTime(Timestamps.fromMillis(start)).setEndTime(Timestamps.fromMillis(end)).build()
}

fun FailureType.toErrorTypeProto(): ErrorType =
  when (this) {
    FailureType.FATAL -> ErrorType.FATAL
    FailureType.NON_FATAL -> ErrorType.NON_FATAL
    FailureType.ANR -> ErrorType.ANR
    // UNKNOWN goes out as the unspecified type, which fromProto maps back to UNKNOWN.
    FailureType.UNKNOWN -> ErrorType.ERROR_TYPE_UNSPECIFIED
  }
