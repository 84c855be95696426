/*
 * Builds the Crashlytics insights manager for a project: one cache is shared by the client and the
 * manager, and the gRPC interceptor supplies the active Google user's access token. The manager is
 * registered with the parent disposable so it is disposed along with it.
 */
package com.google.services.firebase.insights

import com.android.tools.idea.insights.AppInsightsConfigurationManager
import com.android.tools.idea.insights.AppInsightsConfigurationProvider
import com.android.tools.idea.insights.QueryFilters
import com.android.tools.idea.insights.client.AppInsightsCacheImpl
import com.google.gct.login2.GoogleLoginService
import com.google.services.firebase.insights.client.CrashlyticsClientImpl
import com.google.services.firebase.insights.client.grpc.Interceptor
import com.google.services.firebase.insights.config.FirebaseAppManager
import com.google.services.firebase.insights.datamodel.CrashlyticsVariantConnection
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/** The insights start, registered in plugin.xml: the crash issues of the project's Firebase apps. */
class CrashlyticsConfigurationProvider : AppInsightsConfigurationProvider {
  override fun create(project: Project, parentDisposable: Disposable): AppInsightsConfigurationManager {
    val cache = AppInsightsCacheImpl()
    // If no user is signed in when the lambda runs, the !! throws.
    val interceptor = Interceptor { GoogleLoginService.getInstance().activeUserFlow.value!!.credential.accessToken }
    val client = CrashlyticsClientImpl(project, parentDisposable, cache, interceptor)
    return CrashlyticsConfigurationManager(project, FirebaseAppManager(project), cache, client)
      .also { Disposer.register(parentDisposable, it) }
  }
}

/** The last 30 days, all versions, every failure type. */
fun createCrashlyticsFilters() = QueryFilters()

/**
 * True when at least one connection is configured; false for an empty list.
 */
fun List<CrashlyticsVariantConnection>.isAnyConfigured() = any { it.isConfigured }
