/*
 * Declares the suspend calls the client layer makes to the crash reporting service, each scoped by
 * a Connection and most narrowed by QueryFilters. The top issues loader calls listVersions and
 * listOperatingSystems alongside its own issue fetch, and the notes loader stores what listNotes
 * returns in the cache. Results come back as the host's model types, so callers never see the
 * service's protos.
 */
package com.google.services.firebase.insights.client.grpc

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

/** The crash reporting service's calls, on one app's connection. */
interface CrashlyticsGrpcClient {
  /**
   * Both paging parameters have defaults, so the top issues loader passes only the connection and
   * filters.
   */
  suspend fun listVersions(
    connection: Connection,
    filters: QueryFilters,
    maxNumResults: Int = 100,
    pageTokenFromPreviousCall: String? = null,
  ): List<WithCount<Version>>

  suspend fun listTopOpenIssues(
    connection: Connection,
    filters: QueryFilters,
    maxNumResults: Int = 100,
    pageTokenFromPreviousCall: String? = null,
  ): List<IssueDetails>

  /**
   * Fetches full events by their resource names in a single request.
   */
  suspend fun batchGetEvents(connection: Connection, eventNames: List<String>): List<Event>

  /**
   * Both the variant and the page token are nullable, so a call can be made for the whole issue
   * and without a token; the result is a page, not a plain list.
   */
  suspend fun listEvents(
    connection: Connection,
    issueId: String,
    filters: QueryFilters,
    variantId: String?,
    failureType: FailureType,
    token: String?,
  ): EventPage

  suspend fun getIssueVariants(connection: Connection, issueId: String, filters: QueryFilters): List<IssueVariant>

  suspend fun listDevices(connection: Connection, filters: QueryFilters): List<WithCount<Device>>

  suspend fun listOperatingSystems(connection: Connection, filters: QueryFilters): List<WithCount<OperatingSystemInfo>>

  /**
   * The result is nullable, so callers must handle having no stats at all, apart from empty ones.
   */
  suspend fun listTopDeviceModelsByIssue(
    connection: Connection,
    issueId: String,
    filters: QueryFilters,
    variantId: String?,
    maxNumResults: Int = 100,
  ): IssueStats<Float>?

  suspend fun listOperatingSystemsByIssue(
    connection: Connection,
    issueId: String,
    filters: QueryFilters,
    variantId: String?,
    maxNumResults: Int = 100,
  ): IssueStats<Float>?

  suspend fun updateIssueState(connection: Connection, issueId: IssueId, state: IssueState)

  /**
   * The notes loader caches whatever this returns, replacing the issue's cached notes.
   */
  suspend fun listNotes(connection: Connection, issueId: IssueId): List<Note>

  /**
   * Returns the created note, so a caller can show it without listing the notes again.
   */
  suspend fun createNote(connection: Connection, issueId: IssueId, message: String): Note

  suspend fun deleteNote(connection: Connection, id: NoteId)
}
