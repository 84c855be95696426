// Stand-in for the IDE host: the insights client API, its requests and responses, the cache.
package com.android.tools.idea.insights.client

import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.ConnectionMode
import com.android.tools.idea.insights.DetailedIssueStats
import com.android.tools.idea.insights.Device
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.EventPage
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.IssueState
import com.android.tools.idea.insights.IssueVariant
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.OperatingSystemInfo
import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.QueryFilters
import com.android.tools.idea.insights.TimeIntervalFilter
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.WithCount
import com.android.tools.idea.insights.ai.AiInsight
import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.google.wireless.android.sdk.stats.AppQualityInsightsUsageEvent.AppQualityInsightsFetchDetails.FetchSource
import java.util.concurrent.ConcurrentHashMap

class AppConnection

data class IssueRequest(val connection: Connection, val filters: QueryFilters)

data class IssueResponse(
  val issues: List<AppInsightsIssue>,
  val versions: List<WithCount<Version>>,
  val devices: List<WithCount<Device>>,
  val operatingSystems: List<WithCount<OperatingSystemInfo>>,
  val permission: Permission,
)

interface AppInsightsClient {
  suspend fun listConnections(): LoadingState.Done<List<AppConnection>>

  suspend fun listTopOpenIssues(
    request: IssueRequest,
    fetchSource: FetchSource?,
    mode: ConnectionMode,
    permission: Permission,
  ): LoadingState.Done<IssueResponse>

  suspend fun getIssueVariants(request: IssueRequest, issueId: IssueId): LoadingState.Done<List<IssueVariant>>

  suspend fun getIssueDetails(issueId: IssueId, request: IssueRequest, variantId: String?): LoadingState.Done<DetailedIssueStats>

  suspend fun listEvents(
    issueId: IssueId,
    variantId: String?,
    request: IssueRequest,
    failureType: FailureType,
    token: String?,
  ): LoadingState.Done<EventPage>

  suspend fun updateIssueState(connection: Connection, issueId: IssueId, state: IssueState): LoadingState.Done<Unit>

  suspend fun listNotes(connection: Connection, issueId: IssueId, mode: ConnectionMode): LoadingState.Done<List<Note>>

  suspend fun createNote(connection: Connection, issueId: IssueId, message: String): LoadingState.Done<Note>

  suspend fun deleteNote(connection: Connection, id: NoteId): LoadingState.Done<Unit>

  suspend fun fetchInsight(
    connection: Connection,
    issueId: IssueId,
    failureType: FailureType,
    event: Event,
    timeInterval: TimeIntervalFilter,
    codeContextData: CodeContextData,
    forceFetch: Boolean,
  ): LoadingState.Done<AiInsight>
}

/** Keeps what was loaded, so that offline mode and later loads can read it. */
interface AppInsightsCache {
  fun populateIssues(connection: Connection, issues: List<AppInsightsIssue>)

  fun getTopIssues(request: IssueRequest): List<AppInsightsIssue>?

  fun getEvent(request: IssueRequest, issueId: IssueId): Event?

  fun populateNotes(connection: Connection, issueId: IssueId, notes: List<Note>)

  fun getNotes(connection: Connection, issueId: IssueId): List<Note>?

  fun addNote(connection: Connection, issueId: IssueId, note: Note)

  fun removeNote(connection: Connection, noteId: NoteId)

  fun getAiInsight(connection: Connection, issueId: IssueId): AiInsight?

  fun putAiInsight(connection: Connection, issueId: IssueId, insight: AiInsight)
}

class AppInsightsCacheImpl : AppInsightsCache {
  private val issues = ConcurrentHashMap<Connection, Map<IssueId, AppInsightsIssue>>()
  private val notes = ConcurrentHashMap<Pair<Connection, IssueId>, List<Note>>()
  private val insights = ConcurrentHashMap<Pair<Connection, IssueId>, AiInsight>()

  override fun populateIssues(connection: Connection, issues: List<AppInsightsIssue>) {
    this.issues.merge(connection, issues.associateBy { it.issueDetails.id }) { old, new -> old + new }
  }

  override fun getTopIssues(request: IssueRequest) = issues[request.connection]?.values?.toList()

  override fun getEvent(request: IssueRequest, issueId: IssueId) = issues[request.connection]?.get(issueId)?.sampleEvent

  override fun populateNotes(connection: Connection, issueId: IssueId, notes: List<Note>) {
    this.notes[connection to issueId] = notes
  }

  override fun getNotes(connection: Connection, issueId: IssueId) = notes[connection to issueId]

  override fun addNote(connection: Connection, issueId: IssueId, note: Note) {
    notes.merge(connection to issueId, listOf(note)) { old, new -> new + old }
  }

  override fun removeNote(connection: Connection, noteId: NoteId) {
    notes.computeIfPresent(connection to noteId.issueId) { _, list -> list.filter { it.id != noteId } }
  }

  override fun getAiInsight(connection: Connection, issueId: IssueId) = insights[connection to issueId]

  override fun putAiInsight(connection: Connection, issueId: IssueId, insight: AiInsight) {
    insights[connection to issueId] = insight
  }
}
