/*
 * Serves Crashlytics issues, variants, details, events, notes, state changes and AI insights to
 * the insights UI through the AppInsightsClient interface. Reads go through gRPC calls wrapped in
 * runGrpcCatching, so failures come back as LoadingState values rather than exceptions, and
 * results are written into the shared AppInsightsCache. Offline mode for notes, cached events for
 * issues and cached insights all read that same cache, so writes must reach it after each
 * successful remote call. The useTitan flag picks both the insight client and the request shape
 * used by fetchInsight.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.ConnectionMode
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.IssueState
import com.android.tools.idea.insights.IssueVariant
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.TimeIntervalFilter
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.WithCount
import com.android.tools.idea.insights.ai.AiInsight
import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.android.tools.idea.insights.client.AiInsightClient
import com.android.tools.idea.insights.client.AppConnection
import com.android.tools.idea.insights.client.AppInsightsCache
import com.android.tools.idea.insights.client.AppInsightsClient
import com.android.tools.idea.insights.client.GeminiAiInsightClient
import com.android.tools.idea.insights.client.IssueRequest
import com.android.tools.idea.insights.client.IssueResponse
import com.android.tools.idea.insights.client.StubTosClient
import com.android.tools.idea.insights.client.TitanAiInsightClient
import com.android.tools.idea.insights.client.TosClient
import com.android.tools.idea.insights.client.createGeminiInsightRequest
import com.android.tools.idea.insights.client.runGrpcCatching
import com.google.cloud.cloudaicompanion.v1main.CrashlyticsAiInsightsInputDataContext
import com.google.cloud.cloudaicompanion.v1main.Granularity
import com.google.cloud.cloudaicompanion.v1main.RequestBasedDataProvider
import com.google.protobuf.GeneratedMessageV3
import com.google.protobuf.util.Timestamps
import com.google.services.firebase.insights.client.grpc.CrashlyticsGrpcClient
import com.google.services.firebase.insights.client.grpc.CrashlyticsGrpcClientImpl
import com.google.services.firebase.insights.client.grpc.FirebaseIAMClient
import com.google.services.firebase.insights.datamodel.toCodeSnippet
import com.google.services.firebase.insights.persistence.PersistentTosClient
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import io.grpc.ClientInterceptor
import kotlinx.coroutines.supervisorScope

/**
 * The gRPC, IAM, insight and terms-of-service clients default to real instances, and the gRPC and
 * Titan clients are tied to parentDisposable. The insight client and the terms-of-service client
 * are chosen from the same useTitan flag, so fetchInsight's request type always matches the client
 * built here.
 */
class CrashlyticsClientImpl(
  project: Project,
  parentDisposable: Disposable,
  internal val cache: AppInsightsCache,
  private val interceptor: ClientInterceptor,
  internal val grpcClient: CrashlyticsGrpcClient =
    CrashlyticsGrpcClientImpl.create(parentDisposable, interceptor),
  internal val iamClient: FirebaseIAMClient = FirebaseIAMClient.create(),
  private val aiInsightClient: AiInsightClient =
    if (useTitan) TitanAiInsightClient.create(parentDisposable, interceptor)
    else GeminiAiInsightClient.create(project),
  private val tosClient: TosClient =
    if (useTitan) PersistentTosClient.create() else StubTosClient(true),
) : AppInsightsClient {

  override suspend fun listConnections(): LoadingState.Done<List<AppConnection>> {
    // Every call fails, so callers must get their AppConnection list from somewhere other than
    // this client.
    throw UnsupportedOperationException("We don't call APIs to get connections.")
  }

  /** Issue management functions. */

  override suspend fun listTopOpenIssues(
    request: IssueRequest,
    fetchSource: AppQualityInsightsUsageEvent.AppQualityInsightsFetchDetails.FetchSource?,
    mode: ConnectionMode,
    permission: Permission
  ): LoadingState.Done<IssueResponse> {
    // supervisorScope gives the loader a scope where one failing child coroutine does not cancel
    // its siblings or the caller's scope.
    return supervisorScope {
      loadTopOpenIssues(
        isOfflineMode = mode.isOfflineMode,
        clientImpl = this@CrashlyticsClientImpl,
        request = request,
        permission = permission,
        source = fetchSource,
      )
    }
  }

  override suspend fun getIssueVariants(
    request: IssueRequest,
    issueId: IssueId
  ): LoadingState.Done<List<IssueVariant>> =
    supervisorScope {
      // The first argument is the result returned when the gRPC block throws, matching the
      // fallback convention noted at deleteNote.
      runGrpcCatching(LoadingState.UnknownFailure("Unable to fetch issue variants.")) {
        loadIssueVariants(request, issueId.value)
      }
    }

  override suspend fun getIssueDetails(
    issueId: IssueId,
    request: IssueRequest,
    variantId: String?
  ) =
    supervisorScope {
      runGrpcCatching(LoadingState.UnknownFailure("Unable to fetch issue details.")) {
        loadIssueDetails(
          request = request,
          issueId = issueId.value,
          variantId = variantId
        )
      }
    }

  override suspend fun listEvents(
    issueId: IssueId,
    variantId: String?,
    request: IssueRequest,
    failureType: FailureType,
    token: String?
  ) = supervisorScope {
    runGrpcCatching(LoadingState.UnknownFailure("Unable to list issue events.")) {
      loadEvents(
        request = request,
        issueId = issueId.value,
        variantId = variantId,
        failureType = failureType,
        token = token
      )
    }
  }

  override suspend fun updateIssueState(
    connection: Connection,
    issueId: IssueId,
    state: IssueState
  ) =
    runGrpcCatching(LoadingState.UnknownFailure("Unable to change the state of the issue.")) {
      grpcClient.updateIssueState(connection, issueId, state)
      LoadingState.Ready(Unit)
    }

  override suspend fun listNotes(
    connection: Connection,
    issueId: IssueId,
    mode: ConnectionMode
  ): LoadingState.Done<List<Note>> {
    // Offline mode never touches the network, and an issue with no cached notes yields an empty
    // list instead of null.
    if (mode.isOfflineMode) return LoadingState.Ready(cache.getNotes(connection, issueId).orEmpty())

    return runGrpcCatching(LoadingState.UnknownFailure("Unable to fetch notes for the selected issue.")) {
      listIssueNotes(this@CrashlyticsClientImpl, connection, issueId)
    }
  }

  override suspend fun createNote(
    connection: Connection,
    issueId: IssueId,
    message: String
  ) =
    runGrpcCatching(LoadingState.UnknownFailure("Unable to create a note for the selected issue.")) {
      // The note is created remotely first and cached only after that call returns, so a failed
      // create leaves the cache unchanged.
      val newNote = grpcClient.createNote(connection, issueId, message)
      cache.addNote(connection, issueId, newNote)
      LoadingState.Ready(newNote)
    }

  override suspend fun deleteNote(
    connection: Connection,
    id: NoteId
  ) =
    // Falls back to success, e.g. when the note is not found.
    runGrpcCatching(LoadingState.Ready(Unit)) {
      // The cached copy is removed only after the remote delete returns without throwing.
      grpcClient.deleteNote(connection, id)
      cache.removeNote(connection, id)
      LoadingState.Ready(Unit)
    }

  /**
   * The checks run in a fixed order: project ID, terms acceptance, failure type, then cache.
   * Because the terms check comes before the cache lookup, a cached insight is never returned to a
   * project whose terms are not accepted.
   */
  override suspend fun fetchInsight(
    connection: Connection,
    issueId: IssueId,
    failureType: FailureType,
    event: Event,
    timeInterval: TimeIntervalFilter,
    codeContextData: CodeContextData,
    forceFetch: Boolean
  ): LoadingState.Done<AiInsight> {
    val projectId =
      connection.projectId ?: return LoadingState.UnknownFailure("Project ID required to get insight")

    if (!tosClient.isTosAccepted(projectId)) {
      return LoadingState.TosNotAccepted
    }

    if (!aiInsightSupportedFailureType.contains(failureType)) {
      return LoadingState.UnsupportedOperation("Insights are currently only available for crashes and ANRs")
    }

    if (!forceFetch) {
      // With forceFetch false, a cached insight short-circuits the whole request. With forceFetch
      // true, a fresh insight is fetched and overwrites the cached one.
      cache.getAiInsight(connection, issueId)?.let { response ->
        return LoadingState.Ready(response)
      }
    }

    // The two branches build different protobuf messages, so the common supertype
    // GeneratedMessageV3 is the declared type.
    val request: GeneratedMessageV3 =
      if (useTitan) {
        CrashlyticsAiInsightsInputDataContext.newBuilder()
          .apply {
            setProjectNumber(connection.projectNumber)
            setClientId(connection.clientId)
            setIssueId(issueId.value)
            setCompoundSessionId(event.eventId)
            // Daily granularity is fixed regardless of the length of the selected interval.
            setGranularity(Granularity.DAY)
            setInterval(
              intervalBuilder
                .apply {
                  // The filter is turned into absolute start and end milliseconds relative to the
                  // current time, then converted to protobuf Timestamps.
                  val (start, end) = timeInterval.asMillisFromNow()
                  setStartTime(Timestamps.fromMillis(start))
                  setEndTime(Timestamps.fromMillis(end))
                }
                .build()
            )
            // Each piece of code context is converted to a snippet and sent inside the request
            // itself.
            setDataProvider(
              RequestBasedDataProvider.newBuilder()
                .apply { addAllCodeSnippets(codeContextData.codeContext.map { it.toCodeSnippet() }) }
                .build()
            )
          }
          .build()
      } else {
        createGeminiInsightRequest(event, codeContextData)
      }

    return runGrpcCatching(LoadingState.UnknownFailure("Unable to fetch insight for the selected issue.")) {
      // The returned insight is copied with the experiment and tracking info from codeContextData,
      // and that enriched copy is what gets cached and returned.
      aiInsightClient.fetchCrashInsight(projectId, request).let {
        it
          .copy(
            experimentType = codeContextData.experimentType,
            codeContextTrackingInfo = codeContextData.codeContextTrackingInfo
          )
          .apply { cache.putAiInsight(connection, issueId, this) }
          .let { response -> LoadingState.Ready(response) }
      }
    }
  }

  internal fun inferVersionsFromIssues(issues: List<AppInsightsIssue>) = listOf<WithCount<Version>>()

  /**
   * Builds one AppInsightsIssue per top open issue by pairing it with an event, keeping the order
   * of listTopOpenIssues. The result is written to the cache in both branches, because the
   * trailing also applies to the whole if expression.
   */
  internal suspend fun fetchIssues(
    request: IssueRequest,
    fetchEventsForAllIssues: Boolean
  ): List<AppInsightsIssue> {
    return if (fetchEventsForAllIssues) {
        val issues = grpcClient.listTopOpenIssues(request.connection, request.filters)
        // One batch call fetches every issue's sample event, and results are paired back to issues
        // by position.
        val events = grpcClient.batchGetEvents(request.connection, issues.map { it.sampleEvent })
        // issues and events should have matching order so it's safe to match them by index.
        events.mapIndexed { index, event -> AppInsightsIssue(issues[index], event) }
      } else {
        val issues = grpcClient.listTopOpenIssues(request.connection, request.filters)
        // Only issues with an event already cached for this request are kept, mapping each issue
        // to its cached event.
        val cacheEvents: Map<IssueDetails, Event> =
          issues
            .mapNotNull { issue -> cache.getEvent(request, issue.id)?.let { issue to it } }
            .toMap()
        // Remaining issues are found by IssueDetails equality against the cached keys. Example:
        // with issues A, B, C and only B cached, the remaining list is A and C.
        val remainingIssues = issues.filterNot { cacheEvents.keys.contains(it) }
        val networkEvents = grpcClient.batchGetEvents(request.connection, remainingIssues.map { it.sampleEvent })
        // Continuing the example, the batch call for A and C returns events eA and eC, which are
        // zipped by index into A→eA and C→eC.
        val networkEventsMap = networkEvents.mapIndexed { index, event -> remainingIssues[index] to event }.toMap()

        // The final list keeps the order A, B, C, taking B's event from the cache and A's and C's
        // from the network map. This relies on the batch call returning one event per requested
        // issue, in order.
        issues.map { issueDetails -> AppInsightsIssue(issueDetails, cacheEvents[issueDetails] ?: networkEventsMap[issueDetails]!!) }
      }
      .also { cache.populateIssues(request.connection, it) }
  }
}
