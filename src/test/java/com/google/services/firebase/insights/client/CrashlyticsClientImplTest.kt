/*
 * Tests CrashlyticsClientImpl against two local servers. A gRPC Crashlytics server is fed five
 * events. A Cloud Resource Manager server grants issue list and update permissions on project 123.
 * An interceptor on the gRPC server records the Authorization headers of every call. Each test
 * instance has one AppInsightsCacheImpl shared by every client it builds, so results can be
 * checked against the cache or planted in it before the next call. The TOS client is a stub that
 * accepts, unless a test passes another one.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.ConnectionMode
import com.android.tools.idea.insights.Device
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.IssueState
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.QueryFilters
import com.android.tools.idea.insights.SignalType
import com.android.tools.idea.insights.TimeIntervalFilter
import com.android.tools.idea.insights.VariantData
import com.android.tools.idea.insights.WithCount
import com.android.tools.idea.insights.ai.AiInsight
import com.android.tools.idea.insights.ai.codecontext.CodeContext
import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.android.tools.idea.insights.client.AppInsightsCacheImpl
import com.android.tools.idea.insights.client.IssueRequest
import com.android.tools.idea.insights.client.StubTosClient
import com.android.tools.idea.insights.client.TosClient
import com.android.tools.idea.insights.persistence.TosPersistence
import com.google.cloud.resourcemanager.server.CloudResourceManagerServer
import com.google.firebase.crashlytics.server.CrashlyticsServer
import com.google.firebase.crashlytics.v1main.BatchGetEventsResponse
import com.google.protobuf.util.JsonFormat
import com.google.services.firebase.insights.client.grpc.Interceptor
import com.google.services.firebase.insights.datamodel.CrashlyticsConnection
import com.google.services.firebase.insights.datamodel.CrashlyticsVariantConnection
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent.AppQualityInsightsFetchDetails.FetchSource
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.sun.net.httpserver.HttpServer
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.netty.NettyServerBuilder
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The app resource name that prefixes every event name.
 */
private const val APP = "projects/123/apps/1:123:android:abc"

class CrashlyticsClientImplTest {
  companion object {
    private lateinit var server: Server
    private lateinit var resourceManager: HttpServer

    private val authorizations = CopyOnWriteArrayList<List<String>?>()

    /**
     * Builds the JSON for one event, timed daysAgo days before now. The device is split at its
     * first space, so "Maker Model X" gives manufacturer "Maker" and model "Model X". signals is
     * inserted as raw JSON list content.
     */
    private fun event(id: String, issue: String, type: String, variant: String, version: String, device: String, os: Int, daysAgo: Long, signals: String = ""): String {
      val (maker, model) = device.split(" ", limit = 2)
      return """{"name": "$APP/events/$id", "eventTime": "${Instant.now().minus(daysAgo, DAYS)}",
        "device": {"manufacturer": "$maker", "model": "$model"},
        "operatingSystem": {"displayName": "Android $os", "displayVersion": "$os"},
        "exceptions": [{"type": "java.lang.IllegalStateException", "exceptionMessage": "boom $id", "frames": ["com.example.Main.run(Main.kt:3)"]}],
        "issue": {"id": "$issue", "title": "Crash $issue", "errorType": "$type", "signals": [$signals]},
        "version": {"displayName": "$version"}, "issueVariant": "$variant"}"""
    }

    @BeforeClass
    @JvmStatic
    fun startServers() {
      val dir = Files.createTempDirectory("crashlytics").toFile()
      // i1 has e1 and e2 in variant v1 and e3 in v2, i2 has the non-fatal e4, and i3 has the
      // 60-day-old ANR e5. The top-issue checks expect only i1 and i2.
      val events = listOf(
        event("e1", "i1", "FATAL", "v1", "1.0", "Google Pixel 6", 14, 3),
        event("e2", "i1", "FATAL", "v1", "1.1", "Google Pixel 7", 13, 2),
        event("e3", "i1", "FATAL", "v2", "1.1", "Samsung Galaxy S21", 13, 1, "\"SIGNAL_FRESH\""),
        event("e4", "i2", "NON_FATAL", "v3", "1.1", "Samsung Galaxy S21", 13, 5),
        event("e5", "i3", "ANR", "v4", "1.0", "Google Pixel 6", 14, 60),
      )
      // The server records the Authorization headers of each call.
      val recorder = object : ServerInterceptor {
        // The call is started first and the headers recorded after. A call with no Authorization
        // header adds a null entry.
        override fun <ReqT, RespT> interceptCall(call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>) =
          next.startCall(call, headers).also { authorizations += headers.getAll(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER))?.toList() }
      }
      // The events JSON is parsed into a response builder, whose events list feeds the server.
      val data = BatchGetEventsResponse.newBuilder().also { JsonFormat.parser().merge("""{"events": $events}""", it) }
      server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 0))
        .addService(ServerInterceptors.intercept(CrashlyticsServer(data.eventsList), recorder))
        .build()
        .start()
      // The IAM file grants both permissions on projects/123, which the first test expects to be
      // reported as Permission.FULL.
      resourceManager = CloudResourceManagerServer.start(
        File(dir, "iam.json").apply { writeText("""{"projects/123": ["firebasecrashlytics.issues.list", "firebasecrashlytics.issues.update"]}""") }
      )
      System.setProperty("crashlytics.grpc.server", "127.0.0.1:${server.port}")
      System.setProperty("crashlytics.grpc.use.transport.security", "false")
      System.setProperty("firebase.cloudresourcemanager.url", "http://127.0.0.1:${resourceManager.address.port}/")
      System.setProperty("google.login.user", "dev@example.com")
    }

    @AfterClass
    @JvmStatic
    fun stopServers() {
      server.shutdownNow()
      resourceManager.stop(0)
    }
  }

  private val disposable = Disposable {}
  private val project = Project(File("."))
  private val cache = AppInsightsCacheImpl()
  /**
   * Project number 123 and the app id match APP and the IAM file, so calls reach the seeded data.
   */
  private val connection = CrashlyticsVariantConnection(
    CrashlyticsConnection("com.example.app", "1:123:android:abc", "demo-project", "123"),
    VariantData(Module(project, File("app")), "All"),
  )
  private val request = IssueRequest(connection, QueryFilters())
  private val i1 = IssueId("i1")

  /**
   * Passing null leaves tosClient at the constructor's default, which the titan insight check
   * relies on.
   */
  private fun client(tos: TosClient? = StubTosClient(true)) =
    if (tos == null) CrashlyticsClientImpl(project, disposable, cache, Interceptor { "token" })
    else CrashlyticsClientImpl(project, disposable, cache, Interceptor { "token" }, tosClient = tos)

  /**
   * Casts to Ready; any other loading state throws ClassCastException and fails the test.
   */
  private fun <T> LoadingState<T>.ready() = (this as LoadingState.Ready<T>).value

  /**
   * Every top-issue call passes READ_ONLY. The online result is expected to report FULL from the
   * server, and the offline one keeps READ_ONLY.
   */
  private suspend fun CrashlyticsClientImpl.topIssues(source: FetchSource, mode: ConnectionMode = ConnectionMode.ONLINE) =
    listTopOpenIssues(request, source, mode, Permission.READ_ONLY)

  @After
  fun dispose() = Disposer.dispose(disposable)

  @Test
  fun listTopOpenIssuesGivesIssuesEventsVersionsDevicesAndPermission() = runBlocking {
    val response = client().topIssues(FetchSource.REFRESH).ready()
    // i1's sample event is e3, the newest of its three events at 1 day old; e4 is i2's only event.
    assertEquals(listOf("i1" to "$APP/events/e3", "i2" to "$APP/events/e4"), response.issues.map { it.issueDetails.id.value to it.sampleEvent.name })
    // i1 has three events, and its signal comes from e3.
    assertEquals(3L to setOf(SignalType.SIGNAL_FRESH), response.issues[0].issueDetails.let { it.eventsCount to it.signals })
    // Versions are counted over the four events of the listed issues: 1.1 in e2, e3 and e4 gives
    // 3, and 1.0 in e1 gives 1. e5 is not counted.
    assertEquals(listOf("1.1" to 3L, "1.0" to 1L), response.versions.map { it.value.displayName to it.count })
    // e3 and e4 share a device, so it leads the list with 2 events.
    assertEquals(WithCount(2, Device("Samsung", "Galaxy S21")), response.devices.first())
    assertEquals(Permission.FULL, response.permission)
    // authorizations is shared across tests, but every client sends the same single "Bearer token"
    // header, so the set holds one list whatever ran before.
    assertEquals(setOf(listOf("Bearer token")), authorizations.toSet())
  }

  @Test
  fun cachedEventsAreReusedUnlessRefreshedAndOfflineReadsTheCache() = runBlocking {
    val client = client()
    // Offline, with nothing cached yet, the call fails.
    assertTrue(client.topIssues(FetchSource.FILTER, ConnectionMode.OFFLINE) is LoadingState.Failure)
    val issues = client.topIssues(FetchSource.REFRESH).ready().issues
    // i1 is planted in the cache with i2's sample event, to show which source a fetch uses.
    cache.populateIssues(connection, listOf(issues[0].copy(sampleEvent = issues[1].sampleEvent)))
    // FILTER reuses the cached sample event, while REFRESH fetches again and restores e3.
    assertEquals(issues[1].sampleEvent, client.topIssues(FetchSource.FILTER).ready().issues[0].sampleEvent)
    assertEquals(issues[0].sampleEvent, client.topIssues(FetchSource.REFRESH).ready().issues[0].sampleEvent)
    val offline = client.topIssues(FetchSource.FILTER, ConnectionMode.OFFLINE).ready()
    // Offline reads the cache that the refresh just refilled, with READ_ONLY permission.
    assertEquals(issues.toSet() to Permission.READ_ONLY, offline.issues.toSet() to offline.permission)
  }

  @Test
  fun variantsDetailsAndEventPages() = runBlocking {
    val client = client()
    // v1 holds e1 and e2, which gives 2; v2 holds only e3, which gives 1.
    assertEquals(listOf("v1" to 2L, "v2" to 1L), client.getIssueVariants(request, i1).ready().map { it.id to it.eventsCount })
    val details = client.getIssueDetails(i1, request, "v1").ready()
    // Both v1 events share one manufacturer, so it has 100 percent and Other has 0.
    assertEquals("Pixel 6" to listOf("Google" to 100f, "Other" to 0f), details.deviceStats!!.let { it.summaryGroup to it.points.map { p -> p.groupName to p.percentage } })
    // The v1 events run Android 14 and 13, listed in that order, followed by Other.
    assertEquals(listOf("Android 14", "Android 13", "Other"), details.osStats!!.points.map { it.groupName })
    // v2 has only e3. Its stack trace is the type and message, then each frame on its own line
    // after a tab and "at".
    val event = client.listEvents(i1, "v2", request, FailureType.FATAL, null).ready().events.single()
    assertEquals("java.lang.IllegalStateException: boom e3\n\tat com.example.Main.run(Main.kt:3)\n", event.stacktrace)
  }

  @Test
  fun issueStateAndNotesGoToServerAndCache() = runBlocking {
    val client = client()
    // Closing i2 removes it from the top open issues. It is reopened right after because the
    // server, and its state, are shared with the other tests.
    assertEquals(LoadingState.Ready(Unit), client.updateIssueState(connection, IssueId("i2"), IssueState.CLOSED))
    assertEquals(listOf("i1"), client.topIssues(FetchSource.REFRESH).ready().issues.map { it.issueDetails.id.value })
    client.updateIssueState(connection, IssueId("i2"), IssueState.OPEN)

    val note = client.createNote(connection, i1, "Seen after the update").ready()
    // The created note is expected to have the fixed author "Project member".
    assertEquals(listOf("i1", "Project member", "Seen after the update"), listOf(note.id.issueId.value, note.author, note.body))
    assertEquals(listOf(note), client.listNotes(connection, i1, ConnectionMode.ONLINE).ready())
    // The new note is also found offline, so creating it wrote it to the cache.
    assertEquals(listOf(note), client.listNotes(connection, i1, ConnectionMode.OFFLINE).ready())
    assertEquals(LoadingState.Ready(Unit), client.deleteNote(connection, note.id))
    // Deleting removes the note from the cache and from the server.
    assertEquals(emptyList<Any>(), client.listNotes(connection, i1, ConnectionMode.OFFLINE).ready())
    assertEquals(emptyList<Any>(), client.listNotes(connection, i1, ConnectionMode.ONLINE).ready())
    // Deleting a note that doesn't exist still returns Ready(Unit).
    assertEquals(LoadingState.Ready(Unit), client.deleteNote(connection, NoteId(i1, "404")))
    // Listing notes for an unknown issue returns UnknownFailure.
    assertTrue(client.listNotes(connection, IssueId("none"), ConnectionMode.ONLINE) is LoadingState.UnknownFailure)
  }

  @Test
  fun fetchInsightChecksTosAndTypeThenServesCacheUnlessForced() = runBlocking {
    val client = client()
    val event = client.listEvents(i1, "v2", request, FailureType.FATAL, null).ready().events.single()
    val code = CodeContextData(listOf(CodeContext("app/src/Main.kt", "fun main() {}")))
    // A local helper that fixes every argument except the failure type and force.
    suspend fun CrashlyticsClientImpl.insight(type: FailureType = FailureType.FATAL, force: Boolean = false) =
      fetchInsight(connection, i1, type, event, TimeIntervalFilter.THIRTY_DAYS, code, force)

    // A TOS client that refuses gives TosNotAccepted.
    assertEquals(LoadingState.TosNotAccepted, client(StubTosClient(false)).insight())
    // Insights are refused for NON_FATAL with UnsupportedOperation.
    assertTrue(client.insight(FailureType.NON_FATAL) is LoadingState.UnsupportedOperation)
    val insight = client.insight().ready()
    // The insight keeps the exact tracking-info object from the code context it was given.
    assertSame(code.codeContextTrackingInfo, insight.codeContextTrackingInfo)
    assertEquals(insight, cache.getAiInsight(connection, i1))
    cache.putAiInsight(connection, i1, AiInsight("cached"))
    // Without force, a cached insight is returned, so the planted "cached" text comes back.
    assertEquals("cached", client.insight().ready().rawInsight)
    // force fetches again, and the result equals the first insight.
    assertEquals(insight, client.insight(force = true).ready())

    // With this property set and no TOS stub, acceptance is read from TosPersistence for the user
    // named in google.login.user. It is refused at first, and accepted once demo-project is added
    // there. The property is cleared in finally even if an assertion fails.
    System.setProperty("crashlytics.titan.insight.provider", "true")
    try {
      val titan = client(tos = null)
      assertEquals(LoadingState.TosNotAccepted, titan.insight(force = true))
      TosPersistence.getInstance().state.userProjectMap["dev@example.com"] = mutableSetOf("demo-project")
      assertEquals(titan.insight(force = true).ready(), cache.getAiInsight(connection, i1))
    } finally {
      System.clearProperty("crashlytics.titan.insight.provider")
    }
  }
}
