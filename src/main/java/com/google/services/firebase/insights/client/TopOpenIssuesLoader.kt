/*
 * Builds the response for the top open issues list, either from the cache or from five service
 * calls made together. Offline, versions are inferred from the cached issues, and devices and
 * operating systems stay empty. Online, all five calls run inside one runGrpcCatching block, which
 * is given an UnknownFailure for a failed fetch.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.client.IssueRequest
import com.android.tools.idea.insights.client.IssueResponse
import com.android.tools.idea.insights.client.runGrpcCatching
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent.AppQualityInsightsFetchDetails.FetchSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Offline, the issues come from the cache. Online, the issues (with their sample events; a refresh
 * fetches them all again), versions, devices, operating systems and permission load in parallel.
 */
internal suspend fun CoroutineScope.loadTopOpenIssues(
  isOfflineMode: Boolean,
  clientImpl: CrashlyticsClientImpl,
  request: IssueRequest,
  permission: Permission,
  source: FetchSource?,
): LoadingState.Done<IssueResponse> {
  if (isOfflineMode) {
    // A cache miss gives a failure, not an empty list, so offline mode with nothing cached shows
    // an error.
    val issues = clientImpl.cache.getTopIssues(request) ?: return LoadingState.UnknownFailure("No cached issues to show offline.")
    return LoadingState.Ready(IssueResponse(issues, clientImpl.inferVersionsFromIssues(issues), emptyList(), emptyList(), permission))
  }
  return runGrpcCatching(LoadingState.UnknownFailure("Unable to fetch top open issues.")) {
    // Sample events are fetched for every issue only when the source is REFRESH; any other source,
    // or null, passes false.
    val issues = async { clientImpl.fetchIssues(request, fetchEventsForAllIssues = source == FetchSource.REFRESH) }
    val versions = async { clientImpl.grpcClient.listVersions(request.connection, request.filters) }
    val devices = async { clientImpl.loadTopOpenIssuesDevices(request) }
    val operatingSystems = async { clientImpl.grpcClient.listOperatingSystems(request.connection, request.filters) }
    val iamPermission = async { clientImpl.loadIamPermission(request) }
    // All five async calls have started before the first await, so the requests overlap instead of
    // running one after another.
    LoadingState.Ready(
      IssueResponse(issues.await(), versions.await(), devices.await(), operatingSystems.await(), iamPermission.await())
    )
  }
}
