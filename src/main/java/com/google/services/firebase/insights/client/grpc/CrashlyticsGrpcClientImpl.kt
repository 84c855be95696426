/*
 * Turns the IDE's insight queries into Crashlytics v1main protobuf requests, sends them through
 * one gRPC future stub and maps the replies back into the insights data model. Most read methods
 * build a ReportFilters from the interval, versions, error types, issue id and variant, call the
 * GetReport RPC for a named report category, and then reshape the returned ReportGroup list.
 * Events, notes and issue state use their own request types. Resource names come from the
 * connection's project number and app id through appName and issueName. The companion's create
 * builds a Netty channel from Studio flags and shuts it down when its parent Disposable is
 * disposed.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.Device
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.EventPage
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.IssueState
import com.android.tools.idea.insights.IssueStats
import com.android.tools.idea.insights.IssueVariant
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.OperatingSystemInfo
import com.android.tools.idea.insights.QueryFilters
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.WithCount
import com.android.tools.idea.insights.client.retryRpc
import com.google.firebase.crashlytics.v1main.BatchGetEventsRequest
import com.google.firebase.crashlytics.v1main.CreateNoteRequest
import com.google.firebase.crashlytics.v1main.DeleteNoteRequest
import com.google.firebase.crashlytics.v1main.FirebaseCrashlyticsGrpc
import com.google.firebase.crashlytics.v1main.GetReportRequest
import com.google.firebase.crashlytics.v1main.Issue
import com.google.firebase.crashlytics.v1main.IssueFilter
import com.google.firebase.crashlytics.v1main.ListEventsRequest
import com.google.firebase.crashlytics.v1main.ListNotesRequest
import com.google.firebase.crashlytics.v1main.ReportFilters
import com.google.firebase.crashlytics.v1main.ReportGroup
import com.google.firebase.crashlytics.v1main.UpdateIssueRequest
import com.google.firebase.crashlytics.v1main.VersionFilter
import com.google.protobuf.FieldMask
import com.google.services.firebase.insights.datamodel.fromProto
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import io.grpc.ClientInterceptor
import io.grpc.ManagedChannel
import io.grpc.netty.NettyChannelBuilder
import kotlinx.coroutines.guava.await

/**
 * Concrete implementation of gRPC client.
 */

class CrashlyticsGrpcClientImpl(
  channel: ManagedChannel,
  authTokenFetcher: () -> String
) : CrashlyticsGrpcClient {

  /**
   * The token function is held only inside this interceptor, which is attached to the stub below;
   * the class keeps no other reference to it.
   */
  private val baseInterceptor = Interceptor(authTokenFetcher)

  /**
   * Every call made through this stub passes through baseInterceptor.
   */
  private val firebaseCrashlyticsGrpcClient =
    FirebaseCrashlyticsGrpc.newFutureStub(channel).withInterceptors(baseInterceptor)

  /**
   * Lists the versions that have events, with each version's event count, for the given interval
   * and event types.
   */
  override suspend fun listVersions(
    connection: Connection,
    filters: QueryFilters,
    maxNumResults: Int,
    pageTokenFromPreviousCall: String?
  ): List<WithCount<Version>> {
    // Only event types and the interval narrow this report; there is no version filter, because
    // the versions themselves are what is being listed.
    val issueFilterBuilder = IssueFilter.newBuilder()
      .addAllErrorTypes(filters.eventTypes.map(FailureType::toErrorTypeProto))

    val reportFiltersBuilder = ReportFilters.newBuilder()
      .setInterval(filters.interval.toIntervalProto())
      .setIssue(issueFilterBuilder.build())

    // maxNumResults becomes the page size, so one call returns at most that many version groups.
    val listVersionsRequest = GetReportRequest.newBuilder()
      .setName(ReportCategory.Versions.toQualifiedName(connection))
      .setFilter(reportFiltersBuilder.build())
      .setPageSize(maxNumResults)
      .also {
        // Protobuf builder setters reject null, so the token is only set when a previous page
        // exists.
        if (pageTokenFromPreviousCall != null) {
          it.pageToken = pageTokenFromPreviousCall
        }
      }.build()

    // await suspends the coroutine until the Guava future completes, so no thread is blocked while
    // the RPC runs inside retryRpc.
    val report = retryRpc { firebaseCrashlyticsGrpcClient.getReport(listVersionsRequest).await() }

    // Versions are sorted by their display name as text, descending, so "2.1" comes before "2.0".
    return report.groupsList
      .map { WithCount(it.metricsList.single().eventsCount.value, VersionFromReportGroup(it)) }
      .sortedByDescending { it.value.displayName }
  }

  /**
   * Returns one IssueDetails per report group for the given interval, versions and event types;
   * pageTokenFromPreviousCall continues an earlier page.
   */
  override suspend fun listTopOpenIssues(
    connection: Connection,
    filters: QueryFilters,
    maxNumResults: Int,
    pageTokenFromPreviousCall: String?
  ): List<IssueDetails> {
    // Version.ALL adds no display name, so selecting only ALL leaves the version filter empty.
    val versionFilterBuilder = VersionFilter.newBuilder()
      .also { builder ->
        filters.version
          .filter { it != Version.ALL }
          .forEach { builder.addDisplayNames(it.displayName) }
      }

    // Adds the error types one at a time, which has the same effect as the addAllErrorTypes used
    // in listVersions.
    val issueFilterBuilder = IssueFilter.newBuilder()
      .also { builder -> filters.eventTypes.forEach { builder.addErrorTypes(it.toErrorTypeProto()) } }

    val reportFiltersBuilder = ReportFilters.newBuilder()
      .setInterval(filters.interval.toIntervalProto())
      .setVersion(versionFilterBuilder.build())
      .setIssue(issueFilterBuilder.build())

    val getReportRequest = GetReportRequest.newBuilder()
      .setName(ReportCategory.Issues.toQualifiedName(connection))
      .setFilter(reportFiltersBuilder.build())
      .setPageSize(maxNumResults)
      .also {
        // The null check is needed for the same reason as in listVersions: the builder setter
        // rejects null.
        if (pageTokenFromPreviousCall != null) {
          it.pageToken = pageTokenFromPreviousCall
        }
      }
      .build()

    val report = retryRpc { firebaseCrashlyticsGrpcClient.getReport(getReportRequest).await() }

    return report.groupsList.map(IssueDetails::fromProto)
  }

  /**
   * Fetches full events by resource name in a single request; the parent has the same
   * projects/{number}/apps/{id} form that appName builds.
   */
  override suspend fun batchGetEvents(
    connection: Connection,
    eventNames: List<String>,
  ): List<Event> {

    // Limits each returned event to these five fields.
    val readMask = FieldMask.newBuilder().addAllPaths(
      listOf("name", "event_time", "device", "operating_system", "exceptions")
    ).build()

    val batchGetEventsRequest =
      BatchGetEventsRequest.newBuilder()
        .setParent("projects/${connection.projectNumber}/apps/${connection.mobileSdkAppId}")
        .addAllNames(eventNames)
        .setReadMask(readMask)
        .build()

    val response =
      retryRpc { firebaseCrashlyticsGrpcClient.batchGetEvents(batchGetEventsRequest).await() }
    // Each returned event, with only the fields named in readMask filled in, is converted by
    // Event.fromProto.
    return response.eventsList.map(Event::fromProto)
  }

  /**
   * Asks for the device report of one issue and condenses it into IssueStats. The result may be
   * null, as summarizeDevices returns it.
   */
  override suspend fun listTopDeviceModelsByIssue(
    connection: Connection,
    issueId: String,
    filters: QueryFilters,
    variantId: String?,
    maxNumResults: Int
  ): IssueStats<Float>? {
    // Device reports are filtered by this issue id (and variant) and the interval only; the event
    // types and versions in filters are not applied.
    val issueFilterBuilder = IssueFilter.newBuilder().setId(issueId).setVariantId(variantId.orEmpty())

    // There is no version filter here, so events from every app version are counted.
    val reportFiltersBuilder = ReportFilters.newBuilder()
      .setInterval(filters.interval.toIntervalProto())
      .setIssue(issueFilterBuilder.build())

    val listTopDeviceModelsRequest = GetReportRequest.newBuilder()
      .setName(ReportCategory.Devices.toQualifiedName(connection))
      .setFilter(reportFiltersBuilder.build())
      .setPageSize(maxNumResults)
      .build()

    val report =
      retryRpc {
        firebaseCrashlyticsGrpcClient
          .getReport(listTopDeviceModelsRequest)
          .await()
      }

    // The groups are handed to summarizeDevices with the fixed arguments 3 and 10.0f; its result
    // is returned unchanged.
    return report.groupsList.summarizeDevices(3, 10.0f)
  }

  /**
   * Mirrors listTopDeviceModelsByIssue but asks for the OperatingSystems report category and
   * summarizes with summarizeOses.
   */
  override suspend fun listOperatingSystemsByIssue(
    connection: Connection,
    issueId: String,
    filters: QueryFilters,
    variantId: String?,
    maxNumResults: Int,
  ): IssueStats<Float>? {
    // Same filtering as the device report: issue id, variant and interval only.
    val issueFilterBuilder = IssueFilter.newBuilder().setId(issueId).setVariantId(variantId.orEmpty())
    val reportFiltersBuilder = ReportFilters.newBuilder()
      .setInterval(filters.interval.toIntervalProto())
      .setIssue(issueFilterBuilder.build())

    val listOperatingSystemsRequest = GetReportRequest.newBuilder()
      .setName(ReportCategory.OperatingSystems.toQualifiedName(connection))
      .setFilter(reportFiltersBuilder.build())
      .setPageSize(maxNumResults)
      .build()

    val report =
      retryRpc {
        firebaseCrashlyticsGrpcClient
          .getReport(listOperatingSystemsRequest)
          .await()
      }

    return report.groupsList.summarizeOses(3, 10.0f)
  }

  /**
   * Returns one page of events for an issue, always of page size EVENTS_PAGE_SIZE, together with
   * the token for the page after it.
   */
  override suspend fun listEvents(
    connection: Connection,
    issueId: String,
    filters: QueryFilters,
    variantId: String?,
    failureType: FailureType,
    token: String?,
  ): EventPage {
    // The copy swaps filters.eventTypes for the single failureType, while the interval and
    // versions are kept. A null token or variantId becomes empty, because proto setters reject
    // null.
    val request = ListEventsRequest.newBuilder()
      .setParent(connection.appName())
      .setFilter(filters.copy(eventTypes = listOf(failureType)).toReportFilters(issueId, variantId))
      .setPageSize(EVENTS_PAGE_SIZE)
      .setPageToken(token.orEmpty())
      .build()

    val response = retryRpc { firebaseCrashlyticsGrpcClient.listEvents(request).await() }
    return EventPage(response.eventsList.map { Event.fromProto(it) }, response.nextPageToken)
  }

  /**
   * Produces one IssueVariant per group from the variant id and its event count. single() throws
   * if a group carries no metric or more than one.
   */
  override suspend fun getIssueVariants(
    connection: Connection,
    issueId: String,
    filters: QueryFilters
  ) =
    getReport(ReportCategory.IssueVariants, connection, filters.toReportFilters(issueId))
      .map { IssueVariant(it.variant.id, it.metricsList.single().eventsCount.value) }

  /**
   * Groups are sorted ascending by DeviceEventCount, and each stored count is the negation of that
   * key, so the stored counts come out in non-increasing order. For example, keys -9, -4 and -1
   * give counts 9, 4 and 1.
   */
  override suspend fun listDevices(
    connection: Connection,
    filters: QueryFilters
  ) =
    getReport(ReportCategory.Devices, connection, filters.toReportFilters())
      .sortedBy(DeviceEventCount)
      .map { WithCount(-DeviceEventCount(it), DeviceFromReportGroup(it)) }

  /**
   * Uses the same negated-key ordering as listDevices, applied to OperatingSystemEventCount.
   */
  override suspend fun listOperatingSystems(
    connection: Connection,
    filters: QueryFilters
  ) =
    getReport(ReportCategory.OperatingSystems, connection, filters.toReportFilters())
      .sortedBy(OperatingSystemEventCount)
      .map { WithCount(-OperatingSystemEventCount(it), OperatingSystemFromReportGroup(it)) }

  /**
   * Sends only the issue's name and new state. The update mask path "state" limits the change to
   * that field, and any state other than OPEN is sent as CLOSED.
   */
  override suspend fun updateIssueState(
    connection: Connection,
    issueId: IssueId,
    state: IssueState
  ) {
    val issue = Issue.newBuilder()
      .setName(connection.issueName(issueId))
      .setState(if (state == IssueState.OPEN) Issue.State.OPEN else Issue.State.CLOSED)

    val request = UpdateIssueRequest.newBuilder()
      .setIssue(issue)
      .setUpdateMask(FieldMask.newBuilder().addPaths("state"))
      .build()

    retryRpc { firebaseCrashlyticsGrpcClient.updateIssue(request).await() }
  }

  /**
   * Lists every note under the issue named by issueName and maps each proto note through
   * fromProto.
   */
  override suspend fun listNotes(
    connection: Connection,
    issueId: IssueId
  ): List<Note> {
    val request = ListNotesRequest.newBuilder()
      .setParent(connection.issueName(issueId))
      .build()

    val response = retryRpc { firebaseCrashlyticsGrpcClient.listNotes(request).await() }
    return response.notesList.map { it.fromProto() }
  }

  override suspend fun createNote(
    connection: Connection,
    issueId: IssueId,
    message: String
  ): Note {
    // Fully qualified, because the imported Note is the insights data-model type returned by this
    // method.
    val note = com.google.firebase.crashlytics.v1main.Note.newBuilder()
      .setBody(message)

    val request = CreateNoteRequest.newBuilder()
      .setParent(connection.issueName(issueId))
      .setNote(note)
      .build()

    // The created note returned by the server, not the request's builder, is converted and
    // returned.
    return retryRpc { firebaseCrashlyticsGrpcClient.createNote(request).await() }.fromProto()
  }

  override suspend fun deleteNote(
    connection: Connection,
    id: NoteId
  ) {
    // The name is the issue path followed by /notes/ and the note id. For example, project 42, app
    // "app", issue "i1" and note "n7" give "projects/42/apps/app/issues/i1/notes/n7".
    val request = DeleteNoteRequest.newBuilder()
      .setName("${connection.issueName(id.issueId)}/notes/${id.noteId}")
      .build()

    retryRpc { firebaseCrashlyticsGrpcClient.deleteNote(request).await() }
  }

  /**
   * The shared path used by getIssueVariants, listDevices and listOperatingSystems. Unlike the
   * other report requests it sets no page size or page token and returns only the groups of the
   * reply.
   */
  private suspend fun getReport(
    category: ReportCategory,
    connection: Connection,
    filters: ReportFilters
  ): List<ReportGroup> {
    val request = GetReportRequest.newBuilder()
      .setName(category.toQualifiedName(connection))
      .setFilter(filters)
      .build()

    return retryRpc { firebaseCrashlyticsGrpcClient.getReport(request).await() }.groupsList
  }

  /**
   * Builds the full ReportFilters used by getReport callers and listEvents. listDevices and
   * listOperatingSystems pass no issue arguments, so the defaults are used.
   */
  private fun QueryFilters.toReportFilters(
    issueId: String = "",
    variantId: String? = null
  ): ReportFilters {
    // Version.ALL is dropped and the other display names are kept. For example, [ALL, 2.0] yields
    // just ["2.0"].
    val versionFilterBuilder = VersionFilter.newBuilder()
      .addAllDisplayNames(version.filter { it != Version.ALL }.map { it.displayName })

    val issueFilterBuilder = IssueFilter.newBuilder()
      .setId(issueId)
      .setVariantId(variantId.orEmpty())
      .addAllErrorTypes(eventTypes.map { it.toErrorTypeProto() })

    return ReportFilters.newBuilder()
      .setInterval(interval.toIntervalProto())
      .setVersion(versionFilterBuilder.build())
      .setIssue(issueFilterBuilder.build())
      .build()
  }

  /**
   * Each resource name in this class is built on this prefix, either directly or through
   * issueName.
   */
  private fun Connection.appName() = "projects/$projectNumber/apps/$mobileSdkAppId"

  private fun Connection.issueName(issueId: IssueId) = "${appName()}/issues/${issueId.value}"

  companion object {
    /**
     * Used only by create, to log the server target it connects to.
     */
    private val LOG = Logger.getInstance(CrashlyticsGrpcClientImpl::class.java)
    // The details panel shows one event at a time; the token leads to the next one.
    private const val EVENTS_PAGE_SIZE = 1

    /**
     * Builds a client whose channel target and transport security come from Studio flags, and
     * whose channel lives as long as parentDisposable.
     */
    fun create(parentDisposable: Disposable, interceptor: ClientInterceptor): CrashlyticsGrpcClientImpl {
      // The flag value is read once here; later changes to it do not affect a channel that is
      // already built.
      val serverAtFlag = StudioFlags.CRASHLYTICS_GRPC_SERVER.get()
      LOG.info("App Quality Insights gRpc server connected at $serverAtFlag")
      val channelBuilder = NettyChannelBuilder.forTarget(serverAtFlag)

      // The flag picks between a TLS channel and a plaintext one.
      if (StudioFlags.CRASHLYTICS_GRPC_USE_TRANSPORT_SECURITY.get()) {
        channelBuilder.useTransportSecurity()
      } else {
        channelBuilder.usePlaintext()
      }

      // Responses larger than 1,048,576 bytes are rejected by the channel instead of being
      // delivered.
      channelBuilder.maxInboundMessageSize(1024 * 1024) // 1 MiB
      // This interceptor is applied to the whole channel, so every call goes through it as well as
      // through the stub's baseInterceptor.
      channelBuilder.intercept(interceptor)
      val channel = channelBuilder.build()

      // The channel is shut down together with the parent disposable.
      Disposer.register(parentDisposable, Disposable { channel.shutdown() })

      return CrashlyticsGrpcClientImpl(
        channel,
        authTokenFetcher = { "" }
      )
    }
  }
}
