/*
 * Tests IAM permissions for the request's connection; the request's filters are not used here.
 */
package com.google.services.firebase.insights.client

import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.client.IssueRequest

internal suspend fun CrashlyticsClientImpl.loadIamPermission(request: IssueRequest): Permission = iamClient.testIAMPermissions(request.connection)
