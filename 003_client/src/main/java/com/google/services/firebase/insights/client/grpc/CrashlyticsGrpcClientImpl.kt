package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.io.grpc.ManagedChannel
import com.android.tools.idea.io.grpc.netty.NettyChannelBuilder
import com.android.tools.idea.protobuf.FieldMask
import com.google.services.firebase.insights.FirebaseConnection
import com.google.services.firebase.insights.datamodel.Event
import com.google.services.firebase.insights.datamodel.Fatality
import com.google.services.firebase.insights.datamodel.FirebaseFilters
import com.google.services.firebase.insights.datamodel.Issue
import com.google.services.firebase.insights.datamodel.IssueDetails
import com.google.services.firebase.insights.datamodel.IssueStats
import com.google.services.firebase.insights.datamodel.Version
import com.google.services.firebase.insights.proto.BatchGetEventsRequest
import com.google.services.firebase.insights.proto.FirebaseCrashlyticsGrpc
import com.google.services.firebase.insights.proto.GetReportRequest
import com.google.services.firebase.insights.proto.IssueFilter
import com.google.services.firebase.insights.proto.ReportFilters
import com.google.services.firebase.insights.proto.VersionFilter
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.guava.await

/**
 * Concrete implementation of gRPC client.
 */

class CrashlyticsGrpcClientImpl(
  channel: ManagedChannel,
  authTokenFetcher: () -> String
) : CrashlyticsGrpcClient {

  private val baseInterceptor = Interceptor(authTokenFetcher)

  /**
   * Every call made through this stub passes through baseInterceptor.
   */
  private val firebaseCrashlyticsGrpcClient =
    FirebaseCrashlyticsGrpc.newFutureStub(channel).withInterceptors(baseInterceptor)

  override suspend fun listVersions(
    connection: FirebaseConnection,
    filters: FirebaseFilters,
    maxNumResults: Int,
    pageTokenFromPreviousCall: String?
  ): List<Version> {
    val issueFilterBuilder = IssueFilter.newBuilder()
      .addAllErrorTypes(filters.eventTypes.map(Fatality::toErrorTypeProto))

    val reportFiltersBuilder = ReportFilters.newBuilder()
      .setInterval(filters.interval.toIntervalProto())
      .setIssue(issueFilterBuilder.build())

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

    val report = retryRpc { firebaseCrashlyticsGrpcClient.getReport(listVersionsRequest).await() }

    // Versions are sorted by their display name as text, descending, so "2.1" comes before "2.0".
    return report.groupsList
      .map(Version::fromProto)
      .sortedByDescending { it.displayName }
  }

  override suspend fun listTopOpenIssues(
    connection: FirebaseConnection,
    filters: FirebaseFilters,
    maxNumResults: Int,
    pageTokenFromPreviousCall: String?
  ): List<Issue> {
    // Version.ALL adds no display name, so selecting only ALL leaves the version filter empty.
    val versionFilterBuilder = VersionFilter.newBuilder()
      .also { builder ->
        filters.version
          .filter { it != Version.ALL }
          .forEach { builder.addDisplayNames(it.displayName) }
      }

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
        if (pageTokenFromPreviousCall != null) {
          it.pageToken = pageTokenFromPreviousCall
        }
      }
      .build()

    val report = retryRpc { firebaseCrashlyticsGrpcClient.getReport(getReportRequest).await() }

    val issueDetails = report.groupsList.map(IssueDetails::fromProto)

    // Returns early so no batch request is sent with an empty list of event names.
    if (issueDetails.isEmpty()) {
      return listOf()
    }

    val sampleEvents = batchGetEvents(connection, issueDetails.map(IssueDetails::sampleEvent))
    // Pairs each returned event with the issue at the same position, so the response must list
    // events in the order of the requested names; if fewer events come back, the issues past the
    // last event are left out.
    return sampleEvents.mapIndexed { index, event -> Issue(issueDetails[index], event) }
  }

  private suspend fun batchGetEvents(
    connection: FirebaseConnection,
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
    return response.eventsList.map(Event::fromProto)
  }

  override suspend fun listTopDeviceModelsByIssue(
    connection: FirebaseConnection,
    issueDetails: IssueDetails,
    filters: FirebaseFilters,
    maxNumResults: Int
  ): IssueStats<Float> {
    // Device reports are filtered by this issue id and the interval only; the event types and
    // versions in filters are not applied.
    val issueFilterBuilder = IssueFilter.newBuilder().setId(issueDetails.id)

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

    return summarizeDevices(report.groupsList, 3, 10.0f)
  }

  override suspend fun listOperatingSystemsByIssue(
    connection: FirebaseConnection,
    issueDetails: IssueDetails,
    filters: FirebaseFilters,
    maxNumResults: Int,
  ): IssueStats<Float> {
    // Same filtering as the device report: issue id and interval only.
    val issueFilterBuilder = IssueFilter.newBuilder().setId(issueDetails.id)
    val reportFiltersBuilder = ReportFilters.newBuilder()
      .setInterval(filters.interval.toIntervalProto())
      .setIssue(issueFilterBuilder.build())

    val listTopDeviceModelsRequest = GetReportRequest.newBuilder()
      .setName(ReportCategory.OperatingSystems.toQualifiedName(connection))
      .setFilter(reportFiltersBuilder.build())
      .setPageSize(maxNumResults)
      .build()

    val report =
      retryRpc {
        firebaseCrashlyticsGrpcClient
          .getReport(listTopDeviceModelsRequest)
          .await()
      }

    return summarizeOses(report.groupsList, 3, 10.0f)
  }

  companion object {
    private val LOG = Logger.getInstance(CrashlyticsGrpcClientImpl::class.java)

    /**
     * Builds a client whose channel target and transport security come from Studio flags, and
     * whose channel lives as long as parentDisposable.
     */
    fun create(parentDisposable: Disposable): CrashlyticsGrpcClientImpl {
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
      val channel = channelBuilder.build()

      // The channel is shut down together with the parent disposable.
      Disposer.register(parentDisposable, Disposable { channel.shutdown() })

      val protoClient = CrashlyticsGrpcClientImpl(
        channel,
        authTokenFetcher = { "" }
      )
      return protoClient
    }
  }
}
