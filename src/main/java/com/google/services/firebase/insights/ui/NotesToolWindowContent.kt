package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import javax.swing.JPanel

/** The content of the notes tool window: the selected issue's notes. */
class NotesToolWindowContent(controller: AppInsightsProjectLevelController, parentDisposable: Disposable) :
  JPanel(BorderLayout()) {
  init {
    add(CrashlyticsNotesView(controller, parentDisposable), BorderLayout.CENTER)
  }
}
