// Stand-in for the IDE host: the insights tool window's balloons, printed with their type and text.
package com.android.tools.idea.insights.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import javax.swing.event.HyperlinkListener

object AppInsightsToolWindowFactory {
  fun showBalloon(project: Project, type: MessageType, message: String, listener: HyperlinkListener?) {
    println("[$type] $message")
  }
}
