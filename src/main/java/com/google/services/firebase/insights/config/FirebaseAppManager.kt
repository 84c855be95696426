/*
 * Keeps a state flow of Crashlytics connections for the project's synced app modules. Each module
 * yields one connection per variant whose package its Firebase config registers, or a single
 * placeholder when none match. The list is built once at construction and rebuilt after every
 * Gradle sync, whether it succeeded or failed.
 */
package com.google.services.firebase.insights.config

import com.android.tools.idea.gradle.project.GradleProjectInfo
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.gradle.project.sync.GradleSyncListener
import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.android.tools.idea.insights.VariantData
import com.google.services.firebase.config.FirebaseLocalConfig
import com.google.services.firebase.config.GradleConfig
import com.google.services.firebase.insights.datamodel.CrashlyticsConnection
import com.google.services.firebase.insights.datamodel.CrashlyticsVariantConnection
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.android.facet.AndroidFacet

/**
 * The project's synced app modules as Firebase apps: one connection per variant whose package the
 * module's google-services.json registers, else a placeholder for the module. Read again after
 * each sync.
 */
class FirebaseAppManager(private val project: Project) {
  /**
   * loadApps runs at construction, before the sync listener exists, so the flow holds the current
   * apps from the start.
   */
  private val apps = MutableStateFlow(loadApps())
  val allFirebaseApps: StateFlow<List<CrashlyticsVariantConnection>> = apps

  init {
    GradleSyncState.subscribe(project, object : GradleSyncListener {
      // Success and failure both rebuild the list from the modules and models present after the
      // sync.
      override fun syncSucceeded(project: Project) {
        apps.value = loadApps()
      }

      override fun syncFailed(project: Project, errorMessage: String) {
        apps.value = loadApps()
      }
    })
  }

  private fun loadApps() =
    GradleProjectInfo.getInstance(project).androidModules
      .filter { AndroidFacet.getInstance(it)!!.configuration.isAppProject && GradleAndroidModel.get(it) != null }
      .flatMap { module -> connections(module).ifEmpty { listOf(CrashlyticsVariantConnection.createPlaceHolder(module)) } }

  private fun connections(module: Module): List<CrashlyticsVariantConnection> {
    // A missing config, or one that has errors, gives no connections, so the module falls back to
    // a placeholder.
    val config = FirebaseLocalConfig.fromModule(module)?.takeIf { it.configErrors == null } ?: return emptyList()
    return GradleConfig.fromModule(module).variants
      .filter { it.packageName in config.myClientsPackageNames }
      .map {
        CrashlyticsVariantConnection(
          CrashlyticsConnection(it.packageName, config.getMobileSdkAppId(it.packageName), config.projectId, config.projectNumber),
          VariantData(module, it.variantName),
        )
      }
  }
}
