/*
 * Lists devices with their counts for the request's connection and filters, and returns the list
 * without a loading-state wrapper.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.Device
import com.android.tools.idea.insights.WithCount
import com.android.tools.idea.insights.client.IssueRequest

internal suspend fun CrashlyticsClientImpl.loadTopOpenIssuesDevices(
  request: IssueRequest
): List<WithCount<Device>> = grpcClient.listDevices(request.connection, request.filters)
