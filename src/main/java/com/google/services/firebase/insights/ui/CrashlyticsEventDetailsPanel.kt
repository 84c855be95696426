/*
 * Shows one loaded event of the selected issue and rebuilds every label, link, table and the stack
 * trace each time updateDetails is given a state. The status label stays first and shows loading
 * or failure text. Every other child is visible only for a Complete state. The console link comes
 * from getConsoleUrl with the state's filters. The print listener runs after the new trace is in
 * place.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.analytics.AppInsightsTracker
import com.android.tools.idea.insights.ui.transparentPanel
import com.google.services.firebase.view.LinkButton
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.text.DefaultCaret
import kotlinx.coroutines.CoroutineScope

/** The selected event of the issue details panel: its stack trace, device, OS, time, logs and keys. */
class CrashlyticsEventDetailsPanel(
  controller: AppInsightsProjectLevelController,
  tracker: AppInsightsTracker,
  parentDisposable: Disposable,
  scope: CoroutineScope,
  private val getConsoleUrl: (Connection, Pair<Long, Long>, Set<Version>, IssueId, String) -> String,
) : JComponent() {
  private val statusLabel = JLabel()
  private val eventLabel = JLabel()
  /**
   * Null when no connection is selected; the link is then hidden, and a click would do nothing.
   */
  private var consoleUrl: String? = null
  private val consoleLink = LinkButton("View in console").apply { addActionListener { consoleUrl?.let(BrowserUtil::browse) } }
  private val deviceLabel = JLabel()
  private val osLabel = JLabel()
  private val timeLabel = JLabel()
  private val stackTraceConsole = object : JTextArea() {
    // Long lines wrap at the panel's width instead of widening it.
    override fun getPreferredSize() = super.getPreferredSize().apply { width = 0 }
  }.apply {
    isEditable = false
    lineWrap = true
    font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
    // The caret never scrolls; the print listener decides where the view goes.
    (caret as DefaultCaret).updatePolicy = DefaultCaret.NEVER_UPDATE
  }
  private val logsTable = createLogsTable()
  private val keysTable = createCustomKeysTable()
  private var printListener: () -> Unit = {}
  /**
   * Medium localized date and time, shown in the system's time zone.
   */
  private val timeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    // The status label must stay first, because updateDetails shows or hides every child after the
    // first as one block.
    listOf(
        statusLabel,
        row(eventLabel, consoleLink),
        row(deviceLabel, osLabel, timeLabel),
        stackTraceConsole,
        title("Logs"),
        logsTable,
        title("Keys"),
        keysTable,
      )
      .forEach {
        // Under a vertical BoxLayout, mixed alignments would offset the children, so all of them
        // align left.
        it.alignmentX = Component.LEFT_ALIGNMENT
        add(it)
      }
  }

  private fun row(vararg components: JComponent) =
    transparentPanel(FlowLayout(FlowLayout.LEADING, 8, 2)).apply { components.forEach { add(it) } }

  private fun title(text: String) =
    JLabel(text).apply {
      font = font.deriveFont(Font.BOLD)
      border = JBUI.Borders.empty(8, 0, 4, 0)
    }

  fun setStackTraceConsolePrintListener(listener: () -> Unit) {
    printListener = listener
  }

  fun updateDetails(state: CrashlyticsIssueDetailsPanelState) {
    statusLabel.text =
      when (state) {
        is CrashlyticsIssueDetailsPanelState.LoadingEvent -> "Loading event..."
        is CrashlyticsIssueDetailsPanelState.FailedToLoadEvent ->
          "Failed to load the event: ${state.failure.cause?.message ?: state.failure.message ?: "unknown failure"}"
        else -> ""
      }
    // Hidden when empty, so Complete and Deselected states show no blank status row.
    statusLabel.isVisible = statusLabel.text.isNotEmpty()
    val complete = state as? CrashlyticsIssueDetailsPanelState.Complete
    // Loading, failed and deselected states show only the status line; Complete shows everything
    // below it.
    components.drop(1).forEach { it.isVisible = complete != null }
    if (complete == null) return
    val event = complete.event
    eventLabel.text = "Event ${event.id}"
    deviceLabel.text = event.device
    osLabel.text = event.operatingSystem
    timeLabel.text = timeFormatter.format(event.time)
    consoleUrl =
      complete.filters.connection?.let {
        // The interval is turned into millis relative to now at update time, so the link's range
        // is fixed at that moment.
        getConsoleUrl(it, complete.filters.interval.asMillisFromNow(), complete.filters.versions, complete.issueDetails.id, event.id)
      }
    // The link is shown only when a URL could be built.
    consoleLink.isVisible = consoleUrl != null
    logsTable.model.items = event.logs
    keysTable.model.items = event.customKeys
    stackTraceConsole.text = event.stacktrace
    // The caret goes back to the start of the new trace; with NEVER_UPDATE, setting the text does
    // not move it there.
    stackTraceConsole.caretPosition = 0
    // Runs last, so the listener sees the new text and visibility.
    printListener()
  }
}
