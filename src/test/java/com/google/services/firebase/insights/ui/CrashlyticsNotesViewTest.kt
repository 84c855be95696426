/*
 * Tests the notes view made by the notes tool window, driven through a TestController whose
 * addNote prepends a note to the state. Helpers find the view and its note creation panel, tell
 * which of the view's two cards is visible, and read the table's empty text and note bodies. The
 * tests cover listing, adding, blank input, failure and transient states, the empty card, and when
 * editing is allowed.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.ConnectionMode
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.NoteState
import com.android.tools.idea.insights.Permission
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CrashlyticsNotesViewTest {
  private val disposable = Disposable {}
  private val controller = TestController()
  private val issue = issue("i1")
  private lateinit var view: CrashlyticsNotesView
  private lateinit var creation: NoteCreationView

  @After fun tearDown() = Disposer.dispose(disposable)

  private fun open() = waitFor {
    // Built inside waitFor so the tool window content and its components are made on the UI
    // thread.
    val content = NotesToolWindow.create(controller, disposable).factory.apply(disposable)
    view = (content as NotesToolWindowContent).components.single() as CrashlyticsNotesView
    creation = view.all().filterIsInstance<NoteCreationView>().single()
    true
  }

  /**
   * Exactly one child of the view must be visible, else single throws; index 0 is the main card, 1
   * the empty one.
   */
  private fun shown(card: String) = view.components.single { it.isVisible } === view.components[if (card == "main") 0 else 1]

  private fun emptyText() = (view.detailedNotesTable as CrashlyticsNotesView.DetailedNotesTableView).emptyStateText.text

  private fun rows() = view.detailedNotesTable.listTableModel.items.map { it.body }

  @Test
  fun `lists the selected issue's notes and adds one`() {
    open()
    waitFor { shown("empty") }
    controller.state.update { it.copy(issues = issues(issue, issue), currentNotes = LoadingState.Loading, permission = Permission.FULL) }
    waitFor { shown("main") && view.detailedNotesLoadingPanel.isLoading }
    val old = Note(NoteId(issue.issueDetails.id, "n0"), TIME, "ann", "first", NoteState.CREATED)
    controller.state.update { it.copy(currentNotes = LoadingState.Ready(listOf(old))) }
    waitFor { rows() == listOf("first") && !view.detailedNotesLoadingPanel.isLoading }
    waitFor { creation.addButton.isEnabled }
    waitFor { creation.textArea.text = "  seen again  "; creation.addButton.doClick(); true }
    // The new note comes first, and the padding around the typed text is gone before it reaches
    // the controller, which stores the message as given.
    waitFor { rows() == listOf("seen again", "first") }
    assertEquals("", creation.textArea.text)
  }

  @Test
  fun `rules of the notes view`() {
    open()
    controller.state.update { it.copy(issues = issues(issue, issue), currentNotes = LoadingState.Ready(emptyList()), permission = Permission.FULL) }
    waitFor { emptyText() == "No notes\nYou can create one above." && creation.addButton.isEnabled }
    waitFor { creation.textArea.text = " \n "; creation.addButton.doClick(); true }
    // Text of only blank characters adds no note: the state is unchanged.
    assertEquals(LoadingState.Ready(emptyList<Note>()), controller.state.value.currentNotes)

    controller.state.update { it.copy(currentNotes = LoadingState.UnknownFailure("failed", IllegalStateException("denied"))) }
    waitFor { emptyText() == "Request failed\ndenied" && !view.detailedNotesLoadingPanel.isLoading }
    controller.state.update { it.copy(currentNotes = LoadingState.Ready(null)) }
    waitFor { emptyText().startsWith("Transient state") }

    // Read-only rights while online and full rights while offline each disable note creation.
    for (change in listOf(Permission.READ_ONLY to ConnectionMode.ONLINE, Permission.FULL to ConnectionMode.OFFLINE)) {
      controller.state.update { it.copy(permission = change.first, mode = change.second) }
      waitFor { !creation.addButton.isEnabled && !creation.textArea.isEnabled }
    }
    controller.state.update { it.copy(mode = ConnectionMode.ONLINE) }
    waitFor { creation.addButton.isEnabled }
    controller.state.update { it.copy(issues = issues(null, issue)) }
    // Clearing the selection shows the empty card and disables adding again.
    waitFor { shown("empty") && !creation.addButton.isEnabled }
  }
}
