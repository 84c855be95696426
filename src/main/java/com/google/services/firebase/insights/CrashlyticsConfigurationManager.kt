/*
 * Builds the Crashlytics App Insights state for a project by combining Firebase app updates with
 * the active Google login user. Each combined emission can fire a one-time callback when an app
 * first becomes configured, can refresh the shared controller when the user changes after that,
 * and is then mapped from login and sync state to an AppInsightsModel. The result is a StateFlow
 * started eagerly in a scope tied to this Disposable, so disposing the manager cancels it. The
 * controller is built once at construction and reads its own app flow, which holds no apps while
 * no user is signed in.
 */
package com.google.services.firebase.insights

import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.insights.AppInsightsConfigurationManager
import com.android.tools.idea.insights.AppInsightsModel
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.AppInsightsProjectLevelControllerImpl
import com.android.tools.idea.insights.CRASHLYTICS_KEY
import com.android.tools.idea.insights.OfflineStatusManager
import com.android.tools.idea.insights.OfflineStatusManagerImpl
import com.android.tools.idea.insights.ai.AiInsightToolkitImpl
import com.android.tools.idea.insights.ai.GeminiAiInsightsOnboardingProvider
import com.android.tools.idea.insights.ai.codecontext.CodeContextResolverImpl
import com.android.tools.idea.insights.analytics.AppInsightsTracker
import com.android.tools.idea.insights.analytics.AppInsightsTrackerImpl
import com.android.tools.idea.insights.client.AppInsightsCache
import com.android.tools.idea.insights.client.AppInsightsClient
import com.android.tools.idea.insights.ui.AppInsightsToolWindowFactory
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.google.services.firebase.FirebaseLoginFeature
import com.google.services.firebase.insights.config.FirebaseAppManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.VisibleForTesting

/**
 * Manages the configuration of Crashlytics in App Insights.
 *
 * The [configuration] property is a StateFlow with the App Insights configuration and
 * controller.
 *
 * It is a thin layer of orchestration over listening to updates from [FirebaseAppManager] and
 * [GoogleLoginService].
 */
class CrashlyticsConfigurationManager(
  val project: Project,
  private val appManager: FirebaseAppManager,
  cache: AppInsightsCache,
  client: AppInsightsClient,
  val offlineStatusManager: OfflineStatusManager = OfflineStatusManagerImpl(),
  onFirstAppsEmitted: (Project) -> Unit = {},
) : AppInsightsConfigurationManager, Disposable {
  // Tied to this Disposable, so the eager collection behind configuration is cancelled when the
  // manager is disposed.
  private val projectScope: CoroutineScope = AndroidCoroutineScope(this)

  // Must stay declared above controller: property initializers run in order, and
  // newProjectLevelController reads clock, which would still be null if it were declared later.
  private val clock = Clock.systemDefaultZone()

  // Built before configuration so the collector started by stateIn never sees an uninitialized
  // controller.
  @VisibleForTesting
  val controller =
    newProjectLevelController(client, cache, project)

  override val configuration:
    StateFlow<AppInsightsModel> =
    flow {
        // These locals live for the single eager collection, so they track state across every
        // emission for the life of the manager.
        var firstAppsEmitted = false
        var previousUser: CredentialedUser? = null
        // combine emits only after both flows have produced a value, then again whenever either
        // one changes.
        appManager.allFirebaseApps
          .combine(service<GoogleLoginService>().activeUserFlow) { apps, user -> apps to user }
          .collect { (firebaseApps, activeUser) ->
            if (!firstAppsEmitted && firebaseApps.isAnyConfigured()) {
              // Set only once, and only when some app is configured, so the callback runs at most
              // once.
              firstAppsEmitted = true
              onFirstAppsEmitted(project)
            }
            // previousUser starts as null. So the emission that first sees configured apps with
            // user U also refreshes, because null differs from U. Later emissions with the same U
            // skip the refresh.
            if (firstAppsEmitted && previousUser != activeUser) {
              controller.refresh()
            }

            // Looked up on every emission. A missing registration throws and fails the collecting
            // coroutine.
            val firebaseLoginFeature =
              LoginFeature.EP_NAME.findExtension(FirebaseLoginFeature::class.java)
                ?: throw RuntimeException(
                  "Couldn't find ${FirebaseLoginFeature::class}. Is your extension registered properly?"
                )

            emit(
              when {
                // Checked first, so a logged-out state wins over the sync check below.
                firebaseLoginFeature.isLoggedIn().not() -> AppInsightsModel.Unauthenticated
                // InitializationFailed needs all three conditions: no configured app has ever been
                // seen, the app list is empty, and the last sync was unsuccessful. Otherwise even
                // an empty list yields Authenticated.
                !firstAppsEmitted &&
                  firebaseApps.isEmpty() &&
                  !ProjectSystemUtil.getSyncManager(project).getLastSyncResult().isSuccessful ->
                  AppInsightsModel.InitializationFailed
                else -> AppInsightsModel.Authenticated(controller)
              }
            )
            // Updated only after emit, so the comparison above always uses the previous emission's
            // user.
            previousUser = activeUser
          }
      }
      .stateIn(
        projectScope,
        // Started eagerly so that no state change is lost before anything collects on this flow.
        SharingStarted.Eagerly,
        AppInsightsModel.Uninitialized,
      )

  /** No-op; coroutine scopes tied to this disposable are cancelled on disposal. */
  override fun dispose() {}

  // The controller sees only configured apps, and gets an empty list whenever the active user is
  // null.
  private fun newProjectLevelController(
    appInsightsClient: AppInsightsClient,
    cache: AppInsightsCache,
    project: Project,
  ): AppInsightsProjectLevelController =
    AppInsightsProjectLevelControllerImpl(
      key = CRASHLYTICS_KEY,
      parentScope = newScope(),
      workerThread = AndroidDispatchers.workerThread,
      appInsightsClient,
      appManager.allFirebaseApps
        .map { apps -> apps.filter { it.isConfigured } }
        .combine(service<GoogleLoginService>().activeUserFlow) { apps, user ->
          if (user == null) emptyList() else apps
        },
      offlineStatusManager,
      tracker = AppInsightsTrackerImpl(project, AppInsightsTracker.ProductType.CRASHLYTICS),
      clock = clock,
      project = project,
      showBalloon = { message, linkListener ->
        AppInsightsToolWindowFactory.showBalloon(project, MessageType.ERROR, message, linkListener)
      },
      defaultFilters = createCrashlyticsFilters(),
      aiInsightToolkit =
        AiInsightToolkitImpl(
          project,
          GeminiAiInsightsOnboardingProvider(project),
          CodeContextResolverImpl(project),
        ),
      cache = cache,
    )

  // The controller's parent scope runs on the UI thread and is cancelled together with this
  // Disposable.
  private fun newScope(): CoroutineScope =
    AndroidCoroutineScope(this, AndroidDispatchers.uiThread)
}
