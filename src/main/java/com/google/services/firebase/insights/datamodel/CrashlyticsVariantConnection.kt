/*
 * Binds a CrashlyticsConnection to one module variant. It copies the connection's ids and builds
 * the menu and title texts from them. An unconfigured instance, like the one createPlaceHolder
 * returns, falls back to text built from the module name alone. isPreferredConnection runs a
 * replaceable check again on every read.
 */
package com.google.services.firebase.insights.datamodel

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.VariantData
import com.android.tools.idea.insights.getAndroidAppId
import com.intellij.openapi.module.Module
import org.jetbrains.annotations.TestOnly

/**
 * Represents a [CrashlyticsConnection] to a module bound to a single variant;
 */
data class CrashlyticsVariantConnection(
  val connection: CrashlyticsConnection,
  val variantData: VariantData,
  override val isConfigured: Boolean = true
) : Connection {
  val appId = connection.appId
  override val mobileSdkAppId = connection.mobileSdkAppId
  override val projectId = connection.projectId
  override val projectNumber = connection.projectNumber
  /**
   * Built from the connection's appId, so appId "1:2:android:x" gives "android:1:2:android:x".
   */
  override val clientId = "android:${appId}"
  /**
   * Keeps only the text after the last dot, so a module named "proj.app.main" gives "main".
   */
  val moduleShortName: String = variantData.module.name.substringAfterLast(".")
  val shortMenuItemText: String
    get() =
    "${variantData.variantName}: [${stripProjectName(projectId)}] $appId"

  val menuItemText: String
    get() =
    if (isConfigured) "$moduleShortName › $shortMenuItemText"
    else moduleShortName

  val titleText: String
    get() = if (isConfigured) menuItemText else "$moduleShortName › (no connection)"

  @TestOnly
  internal var isPreferredComputation = {
    val appId = getAndroidAppId(variantData.module)
    if (appId != null) {
      val model = GradleAndroidModel.get(variantData.module)
      val variant = model?.selectedVariant?.displayName
      // True only when the module's app id equals this connection's appId and the selected Gradle
      // variant's display name equals variantName; a missing model or variant gives false.
      variant != null && appId == this.appId && variant == variantData.variantName
    } else {
      false
    }
  }

   val isPreferredConnection: Boolean
      get() = isPreferredComputation()

  /**
   * Drops the last '-' and everything after it, so "my-proj-1234" becomes "my-proj". A name with
   * no '-' is returned whole.
   */
  private fun stripProjectName(projectName: String): String =
    projectName.substringBeforeLast('-')

  companion object {
    const val ALL_VARIANTS = "All"

    // isConfigured is false here, so titleText shows "(no connection)" and menuItemText shows only
    // the module name.
    fun createPlaceHolder(module: Module): CrashlyticsVariantConnection =
      CrashlyticsVariantConnection(
        CrashlyticsConnection("PLACEHOLDER", "", "", ""),
        VariantData(module, ALL_VARIANTS),
        false
      )
  }
}
