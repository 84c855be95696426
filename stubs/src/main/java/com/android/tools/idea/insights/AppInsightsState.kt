// Stand-in for the IDE host: the state of the insights views and the controller that drives it.
package com.android.tools.idea.insights

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

data class Selection<out T>(val selected: T?, val items: List<T>)

data class Timed<out V>(val value: V, val time: Instant)

data class AppInsightsState(
  val connections: Selection<Connection>,
  val filters: QueryFilters,
  val issues: LoadingState<Timed<Selection<AppInsightsIssue>>>,
  val currentIssueVariants: LoadingState<Selection<IssueVariant>?> = LoadingState.Ready(null),
  val currentEvents: LoadingState<EventPage?> = LoadingState.Ready(null),
  val currentNotes: LoadingState<List<Note>?> = LoadingState.Ready(null),
  val permission: Permission = Permission.NONE,
  val mode: ConnectionMode = ConnectionMode.ONLINE,
) {
  val selectedIssue: AppInsightsIssue?
    get() = (issues as? LoadingState.Ready)?.value?.value?.selected

  val selectedVariant: IssueVariant?
    get() = (currentIssueVariants as? LoadingState.Ready)?.value?.selected

  val selectedEvent: Event?
    get() = (currentEvents as? LoadingState.Ready)?.value?.events?.firstOrNull()
}

interface AppInsightsProjectLevelController {
  val coroutineScope: CoroutineScope
  val state: StateFlow<AppInsightsState>

  fun refresh()

  fun selectIssueVariant(variant: IssueVariant?)

  fun addNote(issue: AppInsightsIssue, message: String)

  fun showInsightInToolWindow()

  fun hideInsightInToolWindow()
}

fun <T> Flow<LoadingState<T>>.filterReady(): Flow<T> =
  filterIsInstance<LoadingState.Ready<T>>().map { it.value }
