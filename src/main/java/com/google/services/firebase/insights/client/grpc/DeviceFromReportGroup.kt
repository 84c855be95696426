/*
 * Maps a report group to the Device domain model by passing its device proto to Device.fromProto,
 * usable wherever a (ReportGroup) -> Device function is expected.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.Device
import com.google.firebase.crashlytics.v1main.ReportGroup
import com.google.services.firebase.insights.datamodel.fromProto

/** Transforms Device proto to Device domain model. */
internal object DeviceFromReportGroup : (ReportGroup) -> Device {
  override fun invoke(reportGroup: ReportGroup) = Device.fromProto(reportGroup.device)
}
