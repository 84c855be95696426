package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Note

/** The issue's notes from the server; they replace the cached ones. */
internal suspend fun listIssueNotes(
  clientImpl: CrashlyticsClientImpl,
  connection: Connection,
  issueId: IssueId,
): LoadingState.Done<List<Note>> =
  LoadingState.Ready(
    clientImpl.grpcClient.listNotes(connection, issueId).also { clientImpl.cache.populateNotes(connection, issueId, it) }
  )
