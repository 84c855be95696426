package com.google.services.firebase.insights.ui

import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.ConnectionMode
import com.android.tools.idea.insights.Permission
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * A text field and a button adding its text as a note of the selected issue. Both are enabled with
 * full permission, a selected issue and the online mode; blank text is not added.
 */
class NoteCreationView(
  scope: CoroutineScope,
  permission: StateFlow<Permission>,
  selectedIssue: StateFlow<AppInsightsIssue?>,
  mode: StateFlow<ConnectionMode>,
  addNote: (AppInsightsIssue, String) -> Unit,
) : JPanel(BorderLayout(0, 4)) {
  internal val textArea = JTextArea(3, 20).apply {
    lineWrap = true
    wrapStyleWord = true
  }
  internal val addButton = JButton("Add note")

  init {
    border = JBUI.Borders.empty(8, 8)
    add(textArea, BorderLayout.CENTER)
    add(JPanel(BorderLayout()).apply { add(addButton, BorderLayout.EAST) }, BorderLayout.SOUTH)
    addButton.addActionListener {
      val issue = selectedIssue.value ?: return@addActionListener
      if (textArea.text.isBlank()) return@addActionListener
      addNote(issue, textArea.text.trim())
      textArea.text = ""
    }
    scope.launch(AndroidDispatchers.uiThread) {
      combine(permission, selectedIssue, mode) { p, issue, m -> p == Permission.FULL && issue != null && m == ConnectionMode.ONLINE }
        .collect { enabled ->
          textArea.isEnabled = enabled
          addButton.isEnabled = enabled
        }
    }
  }
}
