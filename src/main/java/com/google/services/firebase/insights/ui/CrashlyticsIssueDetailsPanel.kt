/*
 * Shows the details of the selected Crashlytics issue: a header with variant selection, a body row
 * with affected versions and signals, and an events panel below. Every controller state emission
 * is mapped on a worker thread into one of four panel states. On the UI thread that state is
 * pushed to the events panel and header, and a card layout switches between an empty placeholder
 * and the scrollable content. Separate flows derived from the same controller state drive the
 * insight toggle button and the selected event returned through getData.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.adtui.common.primaryContentBackground
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Selection
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.analytics.AppInsightsTracker
import com.android.tools.idea.insights.filterReady
import com.android.tools.idea.insights.ui.AppInsightsStatusText
import com.android.tools.idea.insights.ui.DetailsPanelHeader
import com.android.tools.idea.insights.ui.DetailsPanelHeaderModel
import com.android.tools.idea.insights.ui.EMPTY_STATE_TEXT_FORMAT
import com.android.tools.idea.insights.ui.EMPTY_STATE_TITLE_FORMAT
import com.android.tools.idea.insights.ui.REQUEST_SOURCE_KEY
import com.android.tools.idea.insights.ui.SELECTED_EVENT_KEY
import com.android.tools.idea.insights.ui.ToggleButton
import com.android.tools.idea.insights.ui.ToggleButtonState
import com.android.tools.idea.insights.ui.VariantComboBox
import com.android.tools.idea.insights.ui.createInsightToolBar
import com.android.tools.idea.insights.ui.prettyRangeString
import com.android.tools.idea.insights.ui.transparentPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SideBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StartupUiUtil
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.VisibleForTesting

/**
 * The view component of the issue content panel.
 *
 * This class maps the app insights state to [CrashlyticsIssueDetailsPanelState], the view model of
 * this panel.
 */
class CrashlyticsIssueDetailsPanel(
  private val controller: AppInsightsProjectLevelController,
  val headerHeightUpdatedCallback: (Int) -> Unit,
  parentDisposable: Disposable,
  tracker: AppInsightsTracker,
  getConsoleUrl: (Connection, Pair<Long, Long>, Set<Version>, IssueId, String) -> String,
) : JPanel(BorderLayout()), DataProvider, Disposable {
  /**
   * Created with this panel as its disposable and the UI dispatcher; every launchIn and stateIn in
   * this class uses it, and it is also handed to the events panel.
   */
  private val scope = AndroidCoroutineScope(this, AndroidDispatchers.uiThread)

  /**
   * The variant combo box reads the controller state, and picking a variant is forwarded to
   * controller.selectIssueVariant.
   */
  private val header = DetailsPanelHeader(VariantComboBox(controller.state, this)) {
    controller.selectIssueVariant(it)
  }

  private val affectedVersionsLabel = JLabel("Versions affected").also {
    // Pinning maximumSize to preferredSize on each resize keeps the X-axis BoxLayout in
    // createBodySection from stretching the label across spare width, so the horizontal glue
    // absorbs it instead.
    it.addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) {
        it.maximumSize = it.preferredSize
      }
    })
  }
  /**
   * Rebuilt by updateIssueSection with one label per signal of the selected issue.
   */
  private val signalsPanel = JPanel(FlowLayout(FlowLayout.LEADING)).apply {
    border = JBUI.Borders.empty(2, 8, 0, 0)
    isOpaque = false
  }

  /**
   * Strips the timing wrapper from the issues selection; distinctUntilChanged drops emissions
   * where only unrelated parts of the state changed.
   */
  private val selectedState: Flow<LoadingState<Selection<AppInsightsIssue>>> =
    controller.state.map { it.issues.map { timed -> timed.value } }.distinctUntilChanged()

  /**
   * Emits only after issues are ready and an issue is selected, then pairs the latest issue with
   * the latest selected event, which may be null. combine waits until both sides have emitted
   * once.
   */
  private val toggleButtonStateFlow: Flow<ToggleButtonState> =
    selectedState
      .filterReady()
      .mapNotNull { it.selected }
      .distinctUntilChanged()
      .combine(controller.state.map { it.selectedEvent }.distinctUntilChanged()) { issue, event ->
        ToggleButtonState(issue, event)
      }
      .distinctUntilChanged()

  /**
   * Started eagerly so getData can read value synchronously. Because of mapNotNull, a later null
   * event leaves the previous event in place; the value is null only before any event has been
   * seen.
   */
  private val insightButtonStateFlow: StateFlow<Event?> =
    controller.state.mapNotNull { it.selectedEvent }.distinctUntilChanged()
      .stateIn(scope, SharingStarted.Eagerly, initialValue = null)

  /**
   * The button hands in a block that is run for each toggleButtonStateFlow value in this panel's
   * scope. Enabling or disabling it shows or hides the insight in the tool window through the
   * controller.
   */
  @VisibleForTesting
  val toggleButton: JButton =
    ToggleButton(
      toggleActionCallback = { block ->
        toggleButtonStateFlow
          .onEach { block(it) }
          .launchIn(scope)
      },
      onEnableCallback = controller::showInsightInToolWindow,
      onDisableCallback = controller::hideInsightInToolWindow,
    )

  private val mainPanel: JPanel =
    object : JPanel(CardLayout()) {
      // Paints the status text after the children so it overlays the transparent "empty" card.
      override fun paint(g: Graphics) {
        super.paint(g)
        emptyText.paint(this, g)
      }
    }

  @VisibleForTesting
  val emptyText =
    AppInsightsStatusText(mainPanel) {
        // The text is visible only while the child named "empty" is visible, which is while
        // CardLayout shows that card. It evaluates to false before init adds the cards.
        mainPanel.components.firstOrNull { it.name == "empty" }?.isVisible ?: false
      }
      .apply {
        appendText("Select an issue.", EMPTY_STATE_TITLE_FORMAT)
        appendSecondaryText(
          "Select an issue to view the stacktrace.",
          EMPTY_STATE_TEXT_FORMAT,
          null,
        )
      }

  /**
   * Shares this panel's controller, tracker and scope, and receives this panel as its disposable.
   */
  private val eventsPanel =
    CrashlyticsEventDetailsPanel(controller, tracker, this, scope, getConsoleUrl)

  /**
   * Horizontal scrolling is disabled, so content is laid out to the viewport width. The scroll
   * pane and viewport are transparent so the panel background shows through.
   */
  private val scrollPane: JScrollPane =
    ScrollPaneFactory.createScrollPane(
        createContentPanel(),
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
      )
      .apply {
        isOpaque = false
        viewport.isOpaque = false
        name = "main"
        border = IdeBorderFactory.createBorder(SideBorder.NONE)
      }

  init {
    Disposer.register(parentDisposable, this)
    minimumSize = Dimension(90, 0)
    background = primaryContentBackground

    // The mapping runs on the worker thread through flowOn. distinctUntilChanged skips identical
    // panel states, so onEach updates the UI on the scope's UI thread only when the rendered state
    // changes.
    controller.state
      .map { insightsState ->
        // Adapt the Crashlytics state to the view model rendered by this panel.
        val selectedIssue = insightsState.selectedIssue
        // With no selected issue only the filters are kept, and the panel later shows the "empty"
        // card.
        if (selectedIssue == null) {
          CrashlyticsIssueDetailsPanelState.Deselected(
            CrashlyticsIssueDetailsPanelState.Filters.fromInsightsState(insightsState)
          )
        } else {
          val selectedEvent = insightsState.selectedEvent

          when {
            // Checked before selectedEvent, so a failed event load is shown even when a selected
            // event is also present.
            insightsState.currentEvents is LoadingState.Failure -> {
              CrashlyticsIssueDetailsPanelState.FailedToLoadEvent(
                selectedIssue.issueDetails,
                DetailsPanelHeaderModel.fromIssueVariant(
                  selectedIssue.issueDetails,
                  insightsState.selectedVariant,
                ),
                insightsState.currentEvents as LoadingState.Failure,
                CrashlyticsIssueDetailsPanelState.Filters.fromInsightsState(insightsState),
              )
            }
            // An issue is selected, but no event is available yet and loading has not failed.
            selectedEvent == null -> {
              CrashlyticsIssueDetailsPanelState.LoadingEvent(
                selectedIssue.issueDetails,
                DetailsPanelHeaderModel.fromIssueVariant(
                  selectedIssue.issueDetails,
                  insightsState.selectedVariant,
                ),
                CrashlyticsIssueDetailsPanelState.Filters.fromInsightsState(insightsState),
              )
            }
            else -> {
              CrashlyticsIssueDetailsPanelState.Complete(
                selectedIssue.issueDetails,
                DetailsPanelHeaderModel.fromIssueVariant(
                  selectedIssue.issueDetails,
                  insightsState.selectedVariant,
                ),
                CrashlyticsIssueDetailsPanelState.Event.fromEvent(selectedEvent),
                CrashlyticsIssueDetailsPanelState.Filters.fromInsightsState(insightsState),
              )
            }
          }
        }
      }
      .distinctUntilChanged()
      .flowOn(AndroidDispatchers.workerThread)
      .onEach { state ->
        eventsPanel.updateDetails(state)
        // Deselected clears the header. The other three states update the header and the body row
        // in the same way.
        when (state) {
          is CrashlyticsIssueDetailsPanelState.Deselected -> header.clear()
          is CrashlyticsIssueDetailsPanelState.LoadingEvent -> {
            header.update(state.headerModel)
            updateIssueSection(state.issueDetails)
          }
          is CrashlyticsIssueDetailsPanelState.Complete -> {
            header.update(state.headerModel)
            updateIssueSection(state.issueDetails)
          }
          is CrashlyticsIssueDetailsPanelState.FailedToLoadEvent -> {
            header.update(state.headerModel)
            updateIssueSection(state.issueDetails)
          }
        }

        (mainPanel.layout as CardLayout).show(
          mainPanel,
          if (state is CrashlyticsIssueDetailsPanelState.Deselected) "empty" else "main",
        )
      }
      .launchIn(scope)

    // Each time the events panel prints a stack trace, the content is scrolled back to the top.
    eventsPanel.setStackTraceConsolePrintListener { scrollPane.verticalScrollBar.value = 0 }
    header.addComponentListener(
      object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent?) {
          // Reports the header's new height to the owner on every resize.
          headerHeightUpdatedCallback(header.height)
        }
      }
    )
    add(header, BorderLayout.NORTH)
    // Both cards are registered by name, and "empty" is shown first, before any state arrives.
    mainPanel.apply {
      add(scrollPane, "main")
      add(
        transparentPanel().apply { name = "empty" },
        "empty"
      )
      (layout as CardLayout).show(mainPanel, "empty")
    }
    add(mainPanel, BorderLayout.CENTER)
  }

  private fun createContentPanel() =
    transparentPanel(BorderLayout()).apply {
      border = JBUI.Borders.empty(5, 8)
      add(createBodySection(), BorderLayout.NORTH)
      add(eventsPanel, BorderLayout.CENTER)
      // Left alignment only matters to BoxLayout parents. The cast holds because both children
      // added above are JComponents.
      components.forEach { (it as JComponent).alignmentX = Component.LEFT_ALIGNMENT }
    }

  /** Update the body section when [issue] is selected. */
  private fun updateIssueSection(issue: IssueDetails) {
    // The HTML wrapper lets the label text wrap instead of being clipped.
    affectedVersionsLabel.text =
      "<html>Versions affected: ${prettyRangeString(issue.firstSeenVersion, issue.lastSeenVersion)}</html>"

    signalsPanel.apply {
      // Old signal labels are removed first, so switching issues does not accumulate labels.
      removeAll()
      issue.signals.forEachIndexed { idx, sig ->
        JLabel(sig.toString(), sig.icon, SwingConstants.LEFT).also {
          // Every label after the first gets an 8px left gap. For three signals the left insets
          // are 0, 8 and 8.
          if (idx > 0) {
            it.border = JBUI.Borders.emptyLeft(8)
          }
          add(it)
        }
      }
    }
  }

  private fun createBodySection(): JComponent {
    val wrapper =
      transparentPanel().apply {
        name = "detail_panel"
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(
          transparentPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(affectedVersionsLabel)
            add(Box.createHorizontalStrut(10))
            add(signalsPanel)
            add(Box.createHorizontalGlue())
            // When the flag is off, an insight toolbar is embedded here. When it is on, the toggle
            // button is shown instead, and the insight appears in the tool window.
            if (!StudioFlags.CRASHLYTICS_INSIGHT_IN_TOOLWINDOW.get()) {
              val stageToolbar =
                createInsightToolBar(
                  "crashlytics",
                  this,
                )
              add(stageToolbar.component)
            } else {
              add(toggleButton)
            }
          }
        )

        // The struts and separator divide the versions and signals row from the events panel
        // below.
        add(Box.createVerticalStrut(5))
        add(JSeparator())
        add(Box.createVerticalStrut(5))
      }

    return wrapper
  }

  override fun updateUI() {
    super.updateUI()
    // Called from the JPanel constructor before emptyText is initialized.
    emptyText?.font = StartupUiUtil.getLabelFont()
  }

  /**
   * Nothing of its own needs releasing here; the scope and the events panel are created with this
   * panel as their disposable.
   */
  override fun dispose() {}

  override fun getData(dataId: String): Any? {
    // Answers two keys: the request source is always CRASHLYTICS, and the selected event is the
    // latest non-null event held by insightButtonStateFlow. Any other id yields null.
    return when {
      REQUEST_SOURCE_KEY.`is`(dataId) -> GeminiPluginApi.RequestSource.CRASHLYTICS
      SELECTED_EVENT_KEY.`is`(dataId) -> insightButtonStateFlow.value
      else -> null
    }
  }
}
