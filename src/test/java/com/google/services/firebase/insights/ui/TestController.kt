/*
 * Shared fixtures for the UI tests: a fixed time, builders for an event and an issue with known
 * fields, a constant connection, and a controller whose state is a plain MutableStateFlow. Helpers
 * walk a Swing tree and poll a condition. Tests change the controller's state with update, the
 * panels react on the UI thread, and waitFor repeats a check until they have.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.AppInsightsState
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.CustomKey
import com.android.tools.idea.insights.Device
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.IssueVariant
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Log
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.NoteState
import com.android.tools.idea.insights.OperatingSystemInfo
import com.android.tools.idea.insights.QueryFilters
import com.android.tools.idea.insights.Selection
import com.android.tools.idea.insights.SignalType
import com.android.tools.idea.insights.Timed
import java.awt.Component
import java.awt.Container
import java.time.Instant
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * A fixed instant keeps notes, logs and timed selections equal across runs.
 */
val TIME: Instant = Instant.parse("2024-05-01T10:15:30Z")

/**
 * The trace's first line names the id, which tests wait for; the single custom key and log give
 * table rows with alice and login.
 */
fun event(id: String) = Event(
  "projects/1/apps/a/events/$id", TIME, Device("Google", "Pixel 6"), OperatingSystemInfo("14", "Android 14"),
  "java.lang.IllegalStateException: boom $id\n  at com.example.Main.run(Main.kt:3)",
  listOf(CustomKey("user", "alice")), listOf(Log(TIME, "login", mapOf("a" to "1"))),
)

/**
 * The details give 5 events and versions 1.0 to 1.2; signals go into a set, so a repeated one
 * counts once.
 */
fun issue(id: String, vararg signals: SignalType) = AppInsightsIssue(
  IssueDetails(IssueId(id), "Main.kt", "com.example.Main.run", FailureType.FATAL, "e1", "1.0", "1.2", 5, signals.toSet()),
  event("e1"),
)

object TestConnection : Connection {
  override val mobileSdkAppId = "1:123:android:abc"
  override val projectId = "p1"
  override val projectNumber = "123"
  override val clientId = "com.example"
  override val isConfigured = true
}

/** The issues of the state, [selected] among them. */
fun issues(selected: AppInsightsIssue?, vararg all: AppInsightsIssue) =
  LoadingState.Ready(Timed(Selection(selected, all.toList()), TIME))

/** A controller over a state the test sets; notes added go into the state. */
class TestController : AppInsightsProjectLevelController {
  override val coroutineScope = CoroutineScope(SupervisorJob() + AndroidDispatchers.uiThread)
  // Starts with no issue selected, so panels open in their empty state.
  override val state = MutableStateFlow(AppInsightsState(Selection(TestConnection, listOf(TestConnection)), QueryFilters(), issues(null)))

  override fun refresh() {}

  override fun selectIssueVariant(variant: IssueVariant?) {
    state.update { it.copy(currentIssueVariants = it.currentIssueVariants.map { s -> s?.copy(selected = variant) }) }
  }

  override fun addNote(issue: AppInsightsIssue, message: String) {
    state.update {
      val note = Note(NoteId(issue.issueDetails.id, message), TIME, "me", message, NoteState.CREATED)
      // The note id reuses the message, and orEmpty turns a ready null list into just the new
      // note.
      it.copy(currentNotes = it.currentNotes.map { notes -> listOf(note) + notes.orEmpty() })
    }
  }

  override fun showInsightInToolWindow() {}

  override fun hideInsightInToolWindow() {}
}

/**
 * Yields the component, then each child's tree in order, lazily; a non-container yields only
 * itself.
 */
fun Component.all(): Sequence<Component> =
  sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

/** Waits until [condition] holds on the UI thread. */
fun waitFor(condition: () -> Boolean) {
  // 200 tries 20 ms apart give up after about four seconds plus the time the checks take; this
  // must be called off the UI thread, since invokeAndWait fails there.
  repeat(200) {
    var ok = false
    SwingUtilities.invokeAndWait { ok = condition() }
    if (ok) return
    Thread.sleep(20)
  }
  throw AssertionError("condition not met")
}
