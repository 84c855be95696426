// Stand-in for the crash reporting gRPC service, on 127.0.0.1: events loaded from a JSON file (a
// BatchGetEventsResponse in proto JSON); reports computed by grouping and counting the events under
// the request's filters; events by name and by page; issue state and notes kept in memory.
package com.google.firebase.crashlytics.server

import com.google.firebase.crashlytics.v1main.BatchGetEventsRequest
import com.google.firebase.crashlytics.v1main.BatchGetEventsResponse
import com.google.firebase.crashlytics.v1main.CreateNoteRequest
import com.google.firebase.crashlytics.v1main.DeleteNoteRequest
import com.google.firebase.crashlytics.v1main.Event
import com.google.firebase.crashlytics.v1main.FirebaseCrashlyticsGrpc
import com.google.firebase.crashlytics.v1main.GetReportRequest
import com.google.firebase.crashlytics.v1main.IntervalMetrics
import com.google.firebase.crashlytics.v1main.Issue
import com.google.firebase.crashlytics.v1main.IssueVariant
import com.google.firebase.crashlytics.v1main.ListEventsRequest
import com.google.firebase.crashlytics.v1main.ListEventsResponse
import com.google.firebase.crashlytics.v1main.ListNotesRequest
import com.google.firebase.crashlytics.v1main.ListNotesResponse
import com.google.firebase.crashlytics.v1main.Note
import com.google.firebase.crashlytics.v1main.Report
import com.google.firebase.crashlytics.v1main.ReportFilters
import com.google.firebase.crashlytics.v1main.ReportGroup
import com.google.firebase.crashlytics.v1main.UpdateIssueRequest
import com.google.protobuf.Empty
import com.google.protobuf.Int64Value
import com.google.protobuf.util.FieldMaskUtil
import com.google.protobuf.util.JsonFormat
import com.google.protobuf.util.Timestamps
import io.grpc.Server
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The events are fixed when the server is built, so unlike the real crash reporting service no new
 * crash ever arrives; only the closed set of issues and the notes change while it runs.
 */
class CrashlyticsServer(private val events: List<Event>) : FirebaseCrashlyticsGrpc.FirebaseCrashlyticsImplBase() {
  private val closedIssues = ConcurrentHashMap.newKeySet<String>()
  private val notes = ConcurrentHashMap<String, List<Note>>()
  private val lastNoteId = AtomicLong()

  override fun getReport(request: GetReportRequest, response: StreamObserver<Report>) = answer(response) {
    val matching = events.filter { it.matches(request.filter) }
    val groups: Map<Any, List<Event>> =
      when (request.name.substringAfterLast('/')) {
        "topIssues" -> matching.filter { it.issue.id !in closedIssues }.groupBy { it.issue.id }
        "topIssueVariants" -> matching.groupBy { it.issueVariant }
        "topVersions" -> matching.groupBy { it.version.displayName }
        "topAndroidDevices" -> matching.groupBy { it.device.manufacturer to it.device.model }
        "topOperatingSystems" -> matching.groupBy { it.operatingSystem.displayName }
        else -> throw Status.NOT_FOUND.withDescription("No report ${request.name}").asRuntimeException()
      }
    val sorted = groups.values.sortedByDescending { it.size }
    Report.newBuilder()
      .addAllGroups(sorted.take(if (request.pageSize > 0) request.pageSize else sorted.size).map { toGroup(it) })
      .build()
  }

  override fun batchGetEvents(request: BatchGetEventsRequest, response: StreamObserver<BatchGetEventsResponse>) =
    answer(response) {
      val byName = events.associateBy { it.name }
      BatchGetEventsResponse.newBuilder()
        .addAllEvents(
          request.namesList.map { name ->
            val event = byName[name] ?: throw Status.NOT_FOUND.withDescription("No event $name").asRuntimeException()
            if (request.readMask.pathsCount == 0) event
            else Event.newBuilder().also { FieldMaskUtil.merge(request.readMask, event, it) }.build()
          }
        )
        .build()
    }

  override fun listEvents(request: ListEventsRequest, response: StreamObserver<ListEventsResponse>) = answer(response) {
    val matching = events.filter { it.matches(request.filter) }.sortedByDescending { Timestamps.toMillis(it.eventTime) }
    val from = request.pageToken.toIntOrNull() ?: 0
    val to = minOf(matching.size, from + if (request.pageSize > 0) request.pageSize else matching.size)
    ListEventsResponse.newBuilder()
      .addAllEvents(matching.subList(from, to))
      .setNextPageToken(if (to < matching.size) to.toString() else "")
      .build()
  }

  override fun updateIssue(request: UpdateIssueRequest, response: StreamObserver<Issue>) = answer(response) {
    val id = issueId(request.issue.name)
    if (request.issue.state == Issue.State.CLOSED) closedIssues.add(id) else closedIssues.remove(id)
    request.issue
  }

  override fun listNotes(request: ListNotesRequest, response: StreamObserver<ListNotesResponse>) = answer(response) {
    issueId(request.parent)
    ListNotesResponse.newBuilder().addAllNotes(notes[request.parent].orEmpty()).build()
  }

  override fun createNote(request: CreateNoteRequest, response: StreamObserver<Note>) = answer(response) {
    issueId(request.parent)
    val note =
      request.note.toBuilder()
        .setName("${request.parent}/notes/${lastNoteId.incrementAndGet()}")
        .setCreateTime(Timestamps.fromMillis(System.currentTimeMillis()))
        .build()
    notes.merge(request.parent, listOf(note)) { old, new -> new + old }
    note
  }

  override fun deleteNote(request: DeleteNoteRequest, response: StreamObserver<Empty>) = answer(response) {
    val parent = request.name.substringBeforeLast("/notes/")
    if (notes[parent].orEmpty().none { it.name == request.name }) {
      throw Status.NOT_FOUND.withDescription("No note ${request.name}").asRuntimeException()
    }
    notes.computeIfPresent(parent) { _, list -> list.filter { it.name != request.name } }
    Empty.getDefaultInstance()
  }

  /** The id of a known issue named ".../issues/<id>". */
  private fun issueId(name: String): String {
    val id = name.substringAfterLast("/issues/")
    if (events.none { it.issue.id == id }) throw Status.NOT_FOUND.withDescription("No issue $name").asRuntimeException()
    return id
  }

  private fun Event.matches(filter: ReportFilters): Boolean {
    val time = Timestamps.toMillis(eventTime)
    return (!filter.hasInterval() ||
      time in Timestamps.toMillis(filter.interval.startTime)..Timestamps.toMillis(filter.interval.endTime)) &&
      (filter.version.displayNamesCount == 0 || version.displayName in filter.version.displayNamesList) &&
      (filter.issue.id.isEmpty() || issue.id == filter.issue.id) &&
      (filter.issue.variantId.isEmpty() || issueVariant == filter.issue.variantId) &&
      (filter.issue.errorTypesCount == 0 || issue.errorType in filter.issue.errorTypesList)
  }

  /** One group of events: its count, and what they share (the latest one is the sample). */
  private fun toGroup(group: List<Event>): ReportGroup {
    val byTime = group.sortedBy { Timestamps.toMillis(it.eventTime) }
    val latest = byTime.last()
    return ReportGroup.newBuilder()
      .addMetrics(IntervalMetrics.newBuilder().setEventsCount(Int64Value.of(group.size.toLong())))
      .setIssue(
        latest.issue.toBuilder()
          .setSampleEvent(latest.name)
          .setFirstSeenVersion(byTime.first().version.displayName)
          .setLastSeenVersion(latest.version.displayName)
          .setState(if (latest.issue.id in closedIssues) Issue.State.CLOSED else Issue.State.OPEN)
      )
      .setVariant(IssueVariant.newBuilder().setId(latest.issueVariant))
      .setVersion(latest.version)
      .setDevice(latest.device)
      .setOperatingSystem(latest.operatingSystem)
      .build()
  }

  private fun <T> answer(response: StreamObserver<T>, block: () -> T) {
    try {
      response.onNext(block())
      response.onCompleted()
    } catch (e: StatusRuntimeException) {
      response.onError(e)
    }
  }

  companion object {
    fun start(dataFile: File): Server {
      val data = BatchGetEventsResponse.newBuilder().also { JsonFormat.parser().merge(dataFile.readText(), it) }
      // This server uses plaintext and checks no credentials, unlike the real Google service,
      // which uses TLS and rejects calls without a valid OAuth token.
      return NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 0))
        .addService(CrashlyticsServer(data.eventsList))
        .build()
        .start()
    }
  }
}
