package com.google.services.firebase.insights.client

import com.google.services.firebase.insights.LoadingState
import com.google.services.firebase.insights.client.grpc.CrashlyticsGrpcClient
import com.google.services.firebase.insights.datamodel.DetailedIssueStats
import com.google.services.firebase.insights.datamodel.Issue
import com.intellij.openapi.Disposable
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class CrashlyticsClientImpl(
    parentDisposable: Disposable,
    private val grpcClient: CrashlyticsGrpcClient = getGrpcClient(parentDisposable)
) : CrashlyticsClient {

    /**
     * Fetches top open issues and versions in parallel.
     */
    override suspend fun listTopOpenIssues(
        request: IssueRequest
    ): LoadingState.Done<IssueResponse> = supervisorScope {
        // Inside supervisorScope a failing async does not cancel its sibling or the scope; its
        // exception is rethrown from await below.
        runGrpcCatching(LoadingState.Ready(IssueResponse(emptyList(), emptyList()))) {
            // Both requests start before either await, so they run concurrently.
            val versionsAsync = async { grpcClient.listVersions(request.connection, request.filters) }
            val issuesAsync = async { grpcClient.listTopOpenIssues(request.connection, request.filters) }

            val issues = issuesAsync.await()
            val versions = versionsAsync.await()

            LoadingState.Ready(IssueResponse(issues, versions))
        }
    }

    override suspend fun getIssueDetails(
        issue: Issue,
        request: IssueRequest
    ): LoadingState.Done<DetailedIssueStats> = supervisorScope {
        // Also returned below when either lookup yields null.
        val defaultFailure = LoadingState.UnknownFailure("Unable to fetch issue details.")
        runGrpcCatching(defaultFailure) {
            val devicesAsync = async {
                grpcClient.listTopDeviceModelsByIssue(request.connection, issue.issueDetails, request.filters)
            }
            val osAsync = async {
                grpcClient.listOperatingSystemsByIssue(request.connection, issue.issueDetails, request.filters)
            }

            val devices = devicesAsync.await()
            val operatingSystems = osAsync.await()

            // A null from either call gives the failure rather than partial stats.
            if (devices == null || operatingSystems == null) {
                defaultFailure
            } else {
                LoadingState.Ready(DetailedIssueStats(devices, operatingSystems))
            }
        }
    }
}
