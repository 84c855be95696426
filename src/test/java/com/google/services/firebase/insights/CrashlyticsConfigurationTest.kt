/*
 * Integration tests for the Crashlytics insights configuration. A local Crashlytics gRPC server,
 * started once per class, serves three events, and system properties point the client at it
 * without transport security. One test goes through the registered configuration provider and
 * checks that the authenticated model's controller loads issues, notes and events. The other
 * builds CrashlyticsConfigurationManager directly and follows its model as sign-in,
 * google-services.json, Gradle sync and project shape change. Everything created is registered on
 * one disposable, which is released after each test, and the test user is then signed back in.
 */
package com.google.services.firebase.insights

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.android.tools.idea.insights.AppInsightsConfigurationProvider
import com.android.tools.idea.insights.AppInsightsModel
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.client.AppInsightsCacheImpl
import com.google.firebase.crashlytics.server.CrashlyticsServer
import com.google.gct.login2.GoogleLoginService
import com.google.services.firebase.HostFixture.project
import com.google.services.firebase.HostFixture.servicesJson
import com.google.services.firebase.HostFixture.writeConfig
import com.google.services.firebase.insights.client.CrashlyticsClientImpl
import com.google.services.firebase.insights.client.grpc.Interceptor
import com.google.services.firebase.insights.config.FirebaseAppManager
import com.google.services.firebase.insights.datamodel.CrashlyticsVariantConnection
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import io.grpc.Server
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class CrashlyticsConfigurationTest {
  companion object {
    private lateinit var server: Server

    @BeforeClass
    @JvmStatic
    fun startServer() {
      // Three events, e0 to e2, for issues i1, i1 and i2, placed 1, 2 and 3 hours ago. e0 is
      // therefore the newest, and the events check below expects it first.
      val events = listOf("i1", "i1", "i2").mapIndexed { i, issue ->
        """{"name": "projects/42/apps/a/events/e$i", "eventTime": "${Instant.now().minusSeconds(3600L * (i + 1))}",
          "issue": {"id": "$issue", "title": "Crash $issue", "errorType": "FATAL"}, "issueVariant": "v$issue"}"""
      }
      server = CrashlyticsServer.start(File.createTempFile("events", ".json").apply { writeText("""{"events": $events}""") })
      // These properties point the client at the local server over plaintext, turn on test mode
      // and supply a fixed login token.
      System.setProperty("crashlytics.grpc.server", "127.0.0.1:${server.port}")
      System.setProperty("crashlytics.grpc.use.transport.security", "false")
      System.setProperty("crashlytics.integration.test.mode", "true")
      System.setProperty("google.login.token", "token")
    }

    @AfterClass
    @JvmStatic
    fun stopServer() {
      server.shutdownNow()
      // Only the test-mode property is cleared here.
      System.clearProperty("crashlytics.integration.test.mode")
    }
  }

  /**
   * JUnit creates a new instance for each test, so each test gets its own disposable, released in
   * dispose.
   */
  private val disposable = Disposable {}
  private val login = GoogleLoginService.getInstance()

  @After
  fun dispose() {
    Disposer.dispose(disposable)
    // The user is signed back in because configurationFollowsSignInAppsAndSync starts by signing
    // out.
    login.switchUser("dev@example.com")
  }

  /**
   * Blocks until the flow emits a value matching the condition and returns that value. withTimeout
   * throws after 10 000 ms if none arrives.
   */
  private fun <T> await(flow: Flow<T>, condition: (T) -> Boolean) = runBlocking { withTimeout(10_000) { flow.first(condition) } }

  /**
   * Waits for an issues state that is Ready and has at least one item, and returns the Ready
   * value, which carries both the items and a time.
   */
  private fun AppInsightsProjectLevelController.readyIssues() =
    await(state.mapNotNull { (it.issues as? LoadingState.Ready)?.value }) { it.value.items.isNotEmpty() }

  /**
   * onFirstAppsEmitted defaults to a no-op. The manager is registered on the test's disposable so
   * it is released after the test.
   */
  private fun manager(project: Project, onFirstAppsEmitted: (Project) -> Unit = {}): CrashlyticsConfigurationManager {
    val cache = AppInsightsCacheImpl()
    val client = CrashlyticsClientImpl(project, disposable, cache, Interceptor { "token" })
    return CrashlyticsConfigurationManager(project, FirebaseAppManager(project), cache, client, onFirstAppsEmitted = onFirstAppsEmitted)
      .also { Disposer.register(disposable, it) }
  }

  @Test
  fun insightsStartGivesControllerHoldingServerIssues() {
    login.switchUser("dev@example.com")
    val project = project("app:app:com.example.app:debug,release")
    writeConfig(project, "app", servicesJson("demo-project", "com.example.app"))
    // single() fails unless exactly one configuration provider is registered.
    val manager = AppInsightsConfigurationProvider.EP_NAME.extensions.single().create(project, disposable)
    val model = await(manager.configuration) { it is AppInsightsModel.Authenticated } as AppInsightsModel.Authenticated
    val issues = model.controller.readyIssues().value
    // Three events group into two issues, listed as i1 and then i2.
    assertEquals(listOf("i1", "i2"), issues.items.map { it.issueDetails.id.value })
    val state = await(model.controller.state) { (it.currentNotes as? LoadingState.Ready)?.value != null && (it.currentEvents as? LoadingState.Ready)?.value != null }
    // The selected connection is expected to be the debug variant, the first one in the module
    // spec.
    assertEquals("app › debug: [demo] com.example.app", (state.connections.selected as CrashlyticsVariantConnection).menuItemText)
    assertEquals("e0", (state.currentEvents as LoadingState.Ready).value!!.events.first().eventId)
  }

  @Test
  fun configurationFollowsSignInAppsAndSync() {
    // While signed out, the first settled model must be Unauthenticated.
    login.switchUser(null)
    val project = project("app:app:com.example.app:debug")
    var firstApps = 0
    val manager = manager(project) { firstApps++ }
    assertEquals(AppInsightsModel.Unauthenticated, await(manager.configuration) { it != AppInsightsModel.Uninitialized })
    login.switchUser("dev@example.com")
    // Signing in moves the same configuration flow on to Authenticated, with a controller.
    val controller = (await(manager.configuration) { it is AppInsightsModel.Authenticated } as AppInsightsModel.Authenticated).controller

    // The config is written after the manager has started, and the sync is what the test relies on
    // for the app to be found.
    writeConfig(project, "app", servicesJson("demo-project", "com.example.app"))
    GradleSyncState.sync(project)
    val first = controller.readyIssues()
    assertEquals(2, first.value.items.size)
    login.switchUser("other@example.com")
    // Switching user must trigger a new fetch, seen as a Ready issues value with a later time than
    // the first.
    await(controller.state.mapNotNull { (it.issues as? LoadingState.Ready)?.value?.time }) { it > first.time }
    // The first-apps callback ran once, though a sync and a user change happened after it.
    assertEquals(1, firstApps)

    // An app module with no variants leaves the manager in InitializationFailed.
    val unsynced = project("app:app:com.example.app:")
    GradleSyncState.sync(unsynced)
    assertEquals(AppInsightsModel.InitializationFailed, await(manager(unsynced).configuration) { it != AppInsightsModel.Uninitialized })
    // A project with only a library module still ends Authenticated.
    val noApps = project("lib:library::debug")
    GradleSyncState.sync(noApps)
    assertTrue(await(manager(noApps).configuration) { it != AppInsightsModel.Uninitialized } is AppInsightsModel.Authenticated)
  }
}
