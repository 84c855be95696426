// Stand-in for the IDE host: the usage tracker of the insights views (it records nothing here).
package com.android.tools.idea.insights.analytics

import com.intellij.openapi.project.Project

interface AppInsightsTracker {
  enum class ProductType { CRASHLYTICS }
}

class AppInsightsTrackerImpl(project: Project, productType: AppInsightsTracker.ProductType) : AppInsightsTracker
