// Stand-in for the IDE host: the insights controller. A refresh (also when its connections change)
// loads the top issues of the first connection, selects the first issue and loads its variants,
// events and notes; failures balloon.
package com.android.tools.idea.insights

import com.android.tools.idea.insights.ai.AiInsightToolkitImpl
import com.android.tools.idea.insights.analytics.AppInsightsTracker
import com.android.tools.idea.insights.client.AppInsightsCache
import com.android.tools.idea.insights.client.AppInsightsClient
import com.android.tools.idea.insights.client.IssueRequest
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent.AppQualityInsightsFetchDetails.FetchSource
import com.intellij.openapi.project.Project
import java.time.Clock
import javax.swing.event.HyperlinkListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This stub never uses key, tracker, project, aiInsightToolkit or cache, so it logs no usage
 * through the tracker and caches nothing, unlike the host's controller.
 */
class AppInsightsProjectLevelControllerImpl(
  key: String,
  parentScope: CoroutineScope,
  private val workerThread: CoroutineDispatcher,
  private val appInsightsClient: AppInsightsClient,
  private val appConnection: Flow<List<Connection>>,
  private val offlineStatusManager: OfflineStatusManager,
  tracker: AppInsightsTracker,
  private val clock: Clock,
  project: Project,
  private val showBalloon: (String, HyperlinkListener?) -> Unit,
  defaultFilters: QueryFilters,
  aiInsightToolkit: AiInsightToolkitImpl,
  cache: AppInsightsCache,
) : AppInsightsProjectLevelController {
  override val coroutineScope = parentScope
  private val mutableState =
    MutableStateFlow(AppInsightsState(Selection(null, emptyList()), defaultFilters, LoadingState.Loading))
  override val state = mutableState.asStateFlow()
  private var refreshJob: Job? = null

  init {
    coroutineScope.launch { appConnection.distinctUntilChanged().collect { refresh() } }
  }

  override fun refresh() {
    refreshJob?.cancel()
    refreshJob = coroutineScope.launch {
      val connections = appConnection.first()
      val connection = connections.firstOrNull()
      val mode = offlineStatusManager.offlineStatus.value
      mutableState.update {
        AppInsightsState(Selection(connection, connections), it.filters, LoadingState.Loading, permission = it.permission, mode = mode)
      }
      val request = IssueRequest(connection ?: return@launch setIssues(emptyList()), state.value.filters)
      val response =
        when (val loaded = load { listTopOpenIssues(request, FetchSource.REFRESH, mode, state.value.permission) }) {
          is LoadingState.Failure -> return@launch mutableState.update { it.copy(issues = loaded) }
          is LoadingState.Ready -> loaded.value
        }
      mutableState.update { it.copy(permission = response.permission) }
      setIssues(response.issues)
      val issue = response.issues.firstOrNull() ?: return@launch
      val variants = load { getIssueVariants(request, issue.issueDetails.id) }
      mutableState.update { it.copy(currentIssueVariants = variants.map { list -> Selection(null, list) }) }
      loadEvents(request, issue, null)
      val notes = load { listNotes(connection, issue.issueDetails.id, mode) }
      mutableState.update { it.copy(currentNotes = notes) }
    }
  }

  override fun selectIssueVariant(variant: IssueVariant?) {
    val current = state.value
    val issue = current.selectedIssue ?: return
    val connection = current.connections.selected ?: return
    mutableState.update { it.copy(currentIssueVariants = it.currentIssueVariants.map { s -> s?.copy(selected = variant) }) }
    coroutineScope.launch { loadEvents(IssueRequest(connection, current.filters), issue, variant) }
  }

  override fun addNote(issue: AppInsightsIssue, message: String) {
    val connection = state.value.connections.selected ?: return
    coroutineScope.launch {
      if (load { createNote(connection, issue.issueDetails.id, message) } !is LoadingState.Ready) return@launch
      val notes = load { listNotes(connection, issue.issueDetails.id, state.value.mode) }
      mutableState.update { it.copy(currentNotes = notes) }
    }
  }

  // The insight tool window is not part of this host.
  override fun showInsightInToolWindow() {}

  override fun hideInsightInToolWindow() {}

  private fun setIssues(issues: List<AppInsightsIssue>) =
    mutableState.update { it.copy(issues = LoadingState.Ready(Timed(Selection(issues.firstOrNull(), issues), clock.instant()))) }

  private suspend fun loadEvents(request: IssueRequest, issue: AppInsightsIssue, variant: IssueVariant?) {
    mutableState.update { it.copy(currentEvents = LoadingState.Loading) }
    val events = load { listEvents(issue.issueDetails.id, variant?.id, request, issue.issueDetails.fatality, null) }
    mutableState.update { it.copy(currentEvents = events) }
  }

  private suspend fun <T> load(call: suspend AppInsightsClient.() -> LoadingState.Done<T>): LoadingState.Done<T> =
    withContext(workerThread) { appInsightsClient.call() }
      .also { if (it is LoadingState.Failure) showBalloon(it.message ?: "Request failed", null) }
}
