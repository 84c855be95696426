/*
 * Takes the selected issue out of a timed selection so that it can be passed as a mapping
 * function.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.Selection
import com.android.tools.idea.insights.Timed

internal object SelectedIssueExtractor :
  Function1<Timed<Selection<AppInsightsIssue>>, AppInsightsIssue?> {
  override fun invoke(timed: Timed<Selection<AppInsightsIssue>>): AppInsightsIssue? {
    return timed.value.selected
  }
}
