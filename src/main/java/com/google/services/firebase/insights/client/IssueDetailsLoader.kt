/*
 * Builds detailed statistics for one issue from two gRPC queries that share the same connection,
 * issue, filters and variant.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.DetailedIssueStats
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.client.IssueRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

// Device and OS statistics are fetched concurrently, then combined once both have arrived.
internal suspend fun CrashlyticsClientImpl.loadIssueDetails(
  request: IssueRequest,
  issueId: String,
  variantId: String?,
): LoadingState.Ready<DetailedIssueStats> = supervisorScope {
  val topDevices =
    async {
      grpcClient.listTopDeviceModelsByIssue(request.connection, issueId, request.filters, variantId)
    }
  val topOs =
    async {
      grpcClient.listOperatingSystemsByIssue(request.connection, issueId, request.filters, variantId)
    }
  // In supervisorScope a failure in one query does not cancel the other, but awaiting the failed
  // one throws, so no partial stats are returned.
  LoadingState.Ready(DetailedIssueStats(topDevices.await(), topOs.await()))
}
