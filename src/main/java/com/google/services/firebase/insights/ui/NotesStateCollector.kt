/*
 * Applies each notes LoadingState to the view's table, loading panel and empty-state text. Loading
 * clears the table and shows the spinner. Ready with a null value shows transient text, an empty
 * list shows "No notes", and otherwise the list is installed. Failure shows the error.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.ui.EMPTY_STATE_TEXT_FORMAT
import com.android.tools.idea.insights.ui.EMPTY_STATE_TITLE_FORMAT
import java.awt.Rectangle
import kotlinx.coroutines.flow.FlowCollector

internal class NotesStateCollector(private val view: CrashlyticsNotesView) :
  FlowCollector<LoadingState<List<Note>?>> {
  override suspend fun emit(state: LoadingState<List<Note>?>) {
    when (state) {
      is LoadingState.Loading -> {
        view.detailedNotesLoadingPanel.startLoading()
        // Clearing the items keeps notes from the previous state off the table while loading.
        view.detailedNotesTable.listTableModel.items = emptyList()
      }
      is LoadingState.Ready -> {
        fun setupInvalidText() {
          with(view.detailedNotesTable.emptyStateText) {
            clear()
            appendText(
              "Transient state (\"fetch notes\" action is not fired yet), should recover" +
                " shortly."
            )
          }
        }

        // This is true when the incoming list is longer than the one on screen, for example when 3
        // notes are shown and 4 arrive. It is only called where the value is non-null.
        fun hasNewContent() =
          view.detailedNotesTable.listTableModel.items.size < state.value!!.size

        fun scrollToTop() {
          view.detailedNotesTable.scrollRectToVisible(
            Rectangle(view.detailedNotesTable.getCellRect(0, 0, true))
          )
        }

        fun setupEmptyText() {
          with(view.detailedNotesTable.emptyStateText) {
            clear()
            appendText("No notes", EMPTY_STATE_TITLE_FORMAT)
            appendLine("You can create one above.", EMPTY_STATE_TEXT_FORMAT, null)
          }
        }
        val items =
          when {
            state.value == null -> {
              setupInvalidText()
              emptyList()
            }
            state.value!!.isEmpty() -> {
              setupEmptyText()
              emptyList()
            }
            else -> {
              if (hasNewContent()) {
                // The scroll targets the first cell and runs before the items are replaced.
                scrollToTop()
              }
              state.value!!
            }
          }
        view.detailedNotesTable.listTableModel.items = items
        // Stopping the loading panel also lets the empty-state text appear for an empty table.
        view.detailedNotesLoadingPanel.stopLoading()
      }
      is LoadingState.Failure -> {
        // The cause's message wins, then the state's own message, then the fixed fallback.
        val error = state.cause?.message ?: state.message ?: "An unknown failure occurred"
        with(view.detailedNotesTable.emptyStateText) {
          clear()
          appendText("Request failed", EMPTY_STATE_TITLE_FORMAT)
          appendLine(error, EMPTY_STATE_TEXT_FORMAT, null)
        }
        view.detailedNotesTable.listTableModel.items = emptyList()
        view.detailedNotesLoadingPanel.stopLoading()
      }
    }
  }
}
