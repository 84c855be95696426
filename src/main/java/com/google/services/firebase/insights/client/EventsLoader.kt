/*
 * Fetches one page of events for an issue, optionally narrowed to a variant and continued from a
 * token, and wraps it as a ready state; errors from the call are not caught here.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.EventPage
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.client.IssueRequest

internal suspend fun CrashlyticsClientImpl.loadEvents(
  request: IssueRequest,
  issueId: String,
  variantId: String?,
  failureType: FailureType,
  token: String?,
): LoadingState.Ready<EventPage> =
  LoadingState.Ready(
    grpcClient.listEvents(
      request.connection,
      issueId,
      request.filters,
      variantId,
      failureType,
      token,
    )
  )
