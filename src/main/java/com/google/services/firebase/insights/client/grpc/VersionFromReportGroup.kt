/*
 * Maps a report group to the Version domain model by passing its version proto to
 * Version.fromProto, in the same function-object form as the other ReportGroup mappers here.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.Version
import com.google.firebase.crashlytics.v1main.ReportGroup
import com.google.services.firebase.insights.datamodel.fromProto

/** Transforms Version proto to Version domain model. */
internal object VersionFromReportGroup : (ReportGroup) -> Version {
  override fun invoke(reportGroup: ReportGroup) = Version.fromProto(reportGroup.version)
}
