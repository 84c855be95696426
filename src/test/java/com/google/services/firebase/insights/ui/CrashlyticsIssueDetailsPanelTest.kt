/*
 * Tests the Crashlytics issue details panel against a TestController whose state each test sets
 * directly. The panel is built on the UI thread with a link builder that records every link it
 * makes. Each check polls the Swing tree through waitFor until the panel has caught up. The tests
 * cover the empty state, the selected issue's header, signals and event, scroll reset, data keys,
 * and the loading, failure and deselected states.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.insights.EventPage
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.SignalType
import com.android.tools.idea.insights.analytics.AppInsightsTracker
import com.android.tools.idea.insights.ui.REQUEST_SOURCE_KEY
import com.android.tools.idea.insights.ui.SELECTED_EVENT_KEY
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashlyticsIssueDetailsPanelTest {
  /**
   * Parent disposable passed to the panel and disposed after each test.
   */
  private val disposable = Disposable {}
  private val controller = TestController()
  private val links = mutableListOf<String>()
  private lateinit var panel: CrashlyticsIssueDetailsPanel

  @After fun tearDown() = Disposer.dispose(disposable)

  private fun open() = waitFor {
    panel = CrashlyticsIssueDetailsPanel(controller, {}, disposable, object : AppInsightsTracker {}) { c, _, v, issue, event ->
      "${c.projectId}/${issue.value}/$event/${v.size}".also { links += it }
    }
    true
  }

  /**
   * Texts of labels whose every ancestor is visible, so labels in hidden sections are left out.
   */
  private fun labels() = panel.all().filterIsInstance<JLabel>().filter { generateSequence<Component>(it) { c -> c.parent }.all { c -> c.isVisible } }.map { it.text }.toList()

  private fun emptyShown() = panel.all().first { it.name == "empty" }.isVisible

  @Test
  fun `shows the selected issue and its event`() {
    open()
    waitFor { emptyShown() }
    assertEquals("Select an issue.\nSelect an issue to view the stacktrace.", panel.emptyText.text)
    assertNull(panel.getData(SELECTED_EVENT_KEY.name))

    val scroll = panel.all().first { it.name == "main" } as JScrollPane
    val issue = issue("i1", SignalType.SIGNAL_FRESH, SignalType.SIGNAL_EARLY)
    controller.state.update { it.copy(issues = issues(issue, issue), currentEvents = LoadingState.Ready(EventPage(listOf(event("e7")), ""))) }
    waitFor { !emptyShown() }
    // Scrolls down (value 40 of 0 to 100, extent 10) before the event changes, so the later check
    // can see the reset.
    waitFor { scroll.verticalScrollBar.setValues(40, 10, 0, 100); true }
    controller.state.update { it.copy(currentEvents = LoadingState.Ready(EventPage(listOf(event("e8")), ""))) }
    waitFor { panel.all().filterIsInstance<JTextArea>().single().text.startsWith("java.lang.IllegalStateException: boom e8") }
    // Showing a new event puts the scroll bar back at the top.
    assertEquals(0, scroll.verticalScrollBar.value)
    val labels = labels()
    // 5 events and the version range come from the issue's details, Fresh and Early from its
    // signals, and device and OS from the event.
    assertTrue(labels.toString(), labels.containsAll(listOf("<html><b>Main.kt</b> com.example.Main.run</html>", "5 events",
      "<html>Versions affected: 1.0 → 1.2</html>", "Fresh", "Early", "Event e8", "Google Pixel 6", "Android 14")))
    val tables = panel.all().filterIsInstance<JTable>().toList()
    // Row 0, column 1 of the first table holds the event's log message, and of the second its
    // custom key value.
    assertEquals(listOf("login", "alice"), listOf(tables[0].getValueAt(0, 1), tables[1].getValueAt(0, 1)))
    assertEquals("p1/i1/e8/1", links.last())
    assertEquals(GeminiPluginApi.RequestSource.CRASHLYTICS, panel.getData(REQUEST_SOURCE_KEY.name))
    assertEquals(event("e8"), panel.getData(SELECTED_EVENT_KEY.name))
    assertNull(panel.getData("other"))
  }

  @Test
  fun `loading, failure and deselection`() {
    open()
    val issue = issue("i1", SignalType.SIGNAL_FRESH, SignalType.SIGNAL_EARLY)
    controller.state.update { it.copy(issues = issues(issue, issue), currentEvents = LoadingState.Ready(EventPage(listOf(event("e7")), ""))) }
    waitFor { "Event e7" in labels() }
    controller.state.update { it.copy(currentEvents = LoadingState.Loading) }
    waitFor { "Loading event..." in labels() }
    assertFalse(labels().any { it.startsWith("Event ") })

    val other = issue("i2", SignalType.SIGNAL_REGRESSED)
    controller.state.update { it.copy(issues = issues(other, issue, other), currentEvents = LoadingState.UnknownFailure("no", IllegalStateException("quota"))) }
    waitFor { "Failed to load the event: quota" in labels() }
    // Selecting i2 replaces the signals shown with its own.
    assertEquals(listOf("Regressed"), labels().filter { it in setOf("Fresh", "Early", "Regressed") })

    controller.state.update { it.copy(issues = issues(null, issue, other)) }
    waitFor { emptyShown() }
    // With no issue selected the empty state returns and the event count label is hidden.
    assertEquals(listOf<String>(), labels().filter { it.endsWith("events") })
  }
}
