// Stand-in for the IDE host: the usage tracker of the insights views; nothing here is logged through it.
package com.android.tools.idea.insights.analytics

interface AppInsightsTracker {
  enum class ProductType { CRASHLYTICS }
}
