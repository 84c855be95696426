/*
 * Loads the variants of one issue under the request's connection and filters, and wraps the
 * resulting list in a ready state.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.IssueVariant
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.client.IssueRequest

internal suspend fun CrashlyticsClientImpl.loadIssueVariants(
  request: IssueRequest,
  issueId: String,
): LoadingState.Ready<List<IssueVariant>> = LoadingState.Ready(grpcClient.getIssueVariants(request.connection, issueId, request.filters))
