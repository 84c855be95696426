// Stand-in for the IDE host: a project's insights configuration, and the start a plugin registers to make it.
package com.android.tools.idea.insights

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

interface AppInsightsConfigurationManager {
  val configuration: StateFlow<AppInsightsModel>
}

sealed class AppInsightsModel {
  data object Uninitialized : AppInsightsModel()

  data object Unauthenticated : AppInsightsModel()

  data object InitializationFailed : AppInsightsModel()

  data class Authenticated(val controller: AppInsightsProjectLevelController) : AppInsightsModel()
}

const val CRASHLYTICS_KEY = "crashlytics"

/** Registered under com.android.tools.idea.insights.configurationProvider; the host calls it per project. */
interface AppInsightsConfigurationProvider {
  fun create(project: Project, parentDisposable: Disposable): AppInsightsConfigurationManager

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<AppInsightsConfigurationProvider>("com.android.tools.idea.insights.configurationProvider")
  }
}
