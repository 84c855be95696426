// Stand-in for the IDE host: the issue details header (title, event count, variant choice) and the insight toggle button.
package com.android.tools.idea.insights.ui

import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.AppInsightsState
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.IssueVariant
import com.android.tools.idea.insights.LoadingState
import com.intellij.openapi.Disposable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

data class DetailsPanelHeaderModel(val title: String, val subtitle: String, val eventsCount: Long) {
  companion object {
    /** The issue's title; the count is the selected variant's, else the issue's. */
    fun fromIssueVariant(issue: IssueDetails, variant: IssueVariant?) =
      DetailsPanelHeaderModel(issue.title, issue.subtitle, variant?.eventsCount ?: issue.eventsCount)
  }
}

class DetailsPanelHeader(private val variantComboBox: VariantComboBox, onVariantSelected: (IssueVariant?) -> Unit) :
  JPanel(BorderLayout()) {
  private val titleLabel = JLabel()
  private val eventsLabel = JLabel()

  init {
    border = JBUI.Borders.empty(6, 8)
    isOpaque = false
    add(titleLabel, BorderLayout.CENTER)
    add(transparentPanel().apply { add(eventsLabel); add(variantComboBox) }, BorderLayout.EAST)
    variantComboBox.addActionListener {
      if (!variantComboBox.updating) onVariantSelected((variantComboBox.selectedItem as? VariantComboBox.Row)?.variant)
    }
    clear()
  }

  fun update(model: DetailsPanelHeaderModel) {
    titleLabel.text = "<html><b>${model.title}</b> ${model.subtitle}</html>"
    eventsLabel.text = "${model.eventsCount} events"
    variantComboBox.isVisible = true
  }

  fun clear() {
    titleLabel.text = ""
    eventsLabel.text = ""
    variantComboBox.isVisible = false
  }
}

/** The selected issue's variants, with "All variants" first; follows the state's variant selection. */
class VariantComboBox(state: Flow<AppInsightsState>, parentDisposable: Disposable) : JComboBox<VariantComboBox.Row>() {
  data class Row(val variant: IssueVariant?) {
    override fun toString() = variant?.let { "Variant ${it.id} (${it.eventsCount})" } ?: "All variants"
  }

  internal var updating = false

  init {
    AndroidCoroutineScope(parentDisposable, AndroidDispatchers.uiThread).launch {
      state.map { it.currentIssueVariants }.distinctUntilChanged().collect { variants ->
        val selection = (variants as? LoadingState.Ready)?.value
        updating = true
        removeAllItems()
        if (selection != null) {
          addItem(Row(null))
          selection.items.forEach { addItem(Row(it)) }
          selectedItem = Row(selection.selected)
        }
        updating = false
        isEnabled = selection != null && selection.items.isNotEmpty()
      }
    }
  }
}

data class ToggleButtonState(val issue: AppInsightsIssue, val event: Event?)

/** Shows or hides the insight in the tool window; a new selection shown again while on. */
class ToggleButton(
  toggleActionCallback: ((ToggleButtonState) -> Unit) -> Unit,
  private val onEnableCallback: () -> Unit,
  private val onDisableCallback: () -> Unit,
) : JButton("Show insight") {
  private var shown = false

  init {
    isEnabled = false
    addActionListener {
      shown = !shown
      text = if (shown) "Hide insight" else "Show insight"
      if (shown) onEnableCallback() else onDisableCallback()
    }
    toggleActionCallback { state ->
      isEnabled = state.event != null
      if (shown && isEnabled) onEnableCallback()
    }
  }
}
