/*
 * Returns the event count of a report group's single metric, negated: 5 events gives -5, so
 * ascending order puts larger counts first.
 */
package com.google.services.firebase.insights.client.grpc

import com.google.firebase.crashlytics.v1main.ReportGroup

internal object DeviceEventCount : (ReportGroup) -> Long {
  override fun invoke(reportGroup: ReportGroup): Long {
    return -reportGroup.metricsList.single().eventsCount.value
  }
}
