// Stand-in for the IDE host: shared pieces of the insights views (status text, formats, data keys, panels).
package com.android.tools.idea.insights.ui

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.insights.Event
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.util.ui.StatusText
import java.awt.Color
import java.awt.FlowLayout
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JToolBar
import javax.swing.text.AttributeSet
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

class AppInsightsStatusText(owner: JComponent, private val isVisible: () -> Boolean) : StatusText(owner) {
  override fun isStatusVisible() = isVisible()
}

val EMPTY_STATE_TITLE_FORMAT: AttributeSet = SimpleAttributeSet().apply { StyleConstants.setBold(this, true) }
val EMPTY_STATE_TEXT_FORMAT: AttributeSet = SimpleAttributeSet().apply { StyleConstants.setForeground(this, Color.GRAY) }

val REQUEST_SOURCE_KEY: DataKey<GeminiPluginApi.RequestSource> = DataKey.create("insights_request_source")
val SELECTED_EVENT_KEY: DataKey<Event> = DataKey.create("insights_selected_event")

/** What the insights tool windows are given; no member is called here. */
class AppInsightsToolWindowContext

/** "first" when both versions are the same, else "first → last". */
fun prettyRangeString(first: String, last: String) = if (first == last) first else "$first → $last"

fun transparentPanel(layout: LayoutManager = FlowLayout()) = JPanel(layout).apply { isOpaque = false }

/** The host's toolbar of insight actions for [place]; no insight action is registered here. */
class InsightToolBar(place: String) {
  val component: JComponent = JToolBar(place).apply {
    isFloatable = false
    isOpaque = false
  }
}

fun createInsightToolBar(place: String, targetComponent: JComponent) = InsightToolBar(place)
