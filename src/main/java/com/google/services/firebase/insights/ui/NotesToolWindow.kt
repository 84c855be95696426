/*
 * Builds the definition of a "Notes" panel docked at the top of the right side of the App Insights
 * workbench, with default width and button size, whose content comes from a factory lambda that
 * builds a NotesToolWindowContent.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.adtui.workbench.AutoHide
import com.android.tools.adtui.workbench.Side
import com.android.tools.adtui.workbench.Split
import com.android.tools.adtui.workbench.ToolWindowDefinition
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.ui.AppInsightsToolWindowContext
import com.intellij.openapi.Disposable
import icons.StudioIcons

/** A tool window definition to show the Notes tab panel. */
object NotesToolWindow {
  /**
   * Each call returns a new definition; controller and parentDisposable are captured by the
   * factory lambda and handed to the content it builds.
   */
  fun create(
    controller: AppInsightsProjectLevelController,
    parentDisposable: Disposable,
  ): ToolWindowDefinition<AppInsightsToolWindowContext> =
    ToolWindowDefinition(
      "Notes",
      StudioIcons.AppQualityInsights.NOTE,
      "APP_INSIGHTS_NOTES",
      Side.RIGHT,
      Split.TOP,
      AutoHide.DOCKED,
      ToolWindowDefinition.DEFAULT_SIDE_WIDTH,
      ToolWindowDefinition.DEFAULT_BUTTON_SIZE,
      0,
    ) {
      NotesToolWindowContent(controller, parentDisposable)
    }
}
