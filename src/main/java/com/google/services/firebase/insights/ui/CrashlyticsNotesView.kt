/*
 * Builds a card-layout panel that shows a note-creation form above a table of notes when an issue
 * is selected, and an empty card otherwise. Permission, selected issue and connection mode are
 * derived from the controller's state as eagerly started flows in a child coroutine scope. That
 * scope ends when this panel is disposed. The flows feed NoteCreationView, together with
 * controller::addNote. Two collectors watch the controller state: one switches cards when the
 * selected issue changes, the other hands each notes loading state to NotesStateCollector, which
 * fills the table and toggles the loading panel. The table answers data keys for the controller,
 * the selected note, the permission and the connection mode.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.adtui.TabularLayout
import com.android.tools.adtui.common.primaryContentBackground
import com.android.tools.idea.concurrency.createChildScope
import com.android.tools.idea.insights.AppInsightsIssue
import com.android.tools.idea.insights.AppInsightsProjectLevelController
import com.android.tools.idea.insights.ConnectionMode
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.ui.AppInsightsStatusText
import com.android.tools.idea.insights.ui.EMPTY_STATE_TEXT_FORMAT
import com.android.tools.idea.insights.ui.EMPTY_STATE_TITLE_FORMAT
import com.android.tools.idea.insights.ui.transparentPanel
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.render.RenderingUtil
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.StartupUiUtil
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JTable
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Panel that allows adding new notes and viewing the selected issue's notes. */
class CrashlyticsNotesView(
  private val controller: AppInsightsProjectLevelController,
  parentDisposable: Disposable,
) : JPanel(CardLayout()), Disposable {
  /**
   * Child scope whose parent disposable is this panel, so the coroutines launched in init stop
   * when the panel is disposed.
   */
  private val scope: CoroutineScope =
    controller.coroutineScope.createChildScope(parentDisposable = this)

  /**
   * Started eagerly so that .value can be read synchronously by the data provider; it holds NONE
   * until the first state is mapped.
   */
  private val currentPermission: StateFlow<Permission> =
    controller.state.map { it.permission }.stateIn(scope, SharingStarted.Eagerly, Permission.NONE)
  private val currentlySelectedIssue: StateFlow<AppInsightsIssue?> =
    controller.state.map { it.selectedIssue }.stateIn(scope, SharingStarted.Eagerly, null)
  private val offlineState: StateFlow<ConnectionMode> =
    controller.state.map { it.mode }.stateIn(scope, SharingStarted.Eagerly, ConnectionMode.ONLINE)

  /**
   * Internal so that NotesStateCollector can start and stop it.
   */
  internal val detailedNotesLoadingPanel: JBLoadingPanel

  internal val detailedNotesTable: DetailedNotesTableView

  /**
   * Written by the selection collector and read by the lambda of displayTextWhenInvalid.
   */
  private var isValidToShowContents = false

  private val detailedNotesPanel: JScrollPane

  companion object {
    /**
     * These keys are answered by the data provider registered on the notes table in init.
     */
    val SELECTED_NOTE: DataKey<Note> = DataKey.create("selected_note")
    val FIREBASE_ACCESS_PERMISSION: DataKey<Permission> = DataKey.create("firebase_access_permission")
    val MODULE_CONTROLLER: DataKey<AppInsightsProjectLevelController> = DataKey.create("insights_module_controller")
    val CONNECTION_MODE: DataKey<ConnectionMode> = DataKey.create("insights_connection_mode")
  }

  /**
   * Painted over the panel in paint(); its condition lambda reads isValidToShowContents, so the
   * text follows the card chosen by the selection collector.
   */
  private val displayTextWhenInvalid =
    AppInsightsStatusText(this) { !isValidToShowContents }.apply {
      appendText("Select an issue", EMPTY_STATE_TITLE_FORMAT)
      appendLine("Select an issue to view the notes.", EMPTY_STATE_TEXT_FORMAT, null)
    }

  override fun dispose() {}

  init {
    // Ties this panel to the parent, so disposing the parent also disposes the scope and the
    // loading panel registered against this.
    Disposer.register(parentDisposable, this)

    detailedNotesLoadingPanel = JBLoadingPanel(BorderLayout(), this)
    detailedNotesTable = DetailedNotesTableView()

    detailedNotesTable.listTableModel.apply {
      // Both columns pass the whole Note to the renderer; their titles stay empty because the
      // table header is removed.
      columnInfos =
        arrayOf(
          object : ColumnInfo<Note, Note>("") {
            override fun valueOf(item: Note): Note = item
          },
          object : ColumnInfo<Note, Note>("") {
            override fun valueOf(item: Note): Note = item
          },
        )
    }

    detailedNotesTable.updateColumnSizes()

    detailedNotesPanel =
      ScrollPaneFactory.createScrollPane(detailedNotesTable, /* withoutBorder= */ true)

    // Each key is answered from live state at lookup time, and unknown keys get null.
    DataManager.registerDataProvider(detailedNotesTable) { dataId: String ->
      when {
        MODULE_CONTROLLER.`is`(dataId) -> controller
        SELECTED_NOTE.`is`(dataId) -> detailedNotesTable.selectedObject
        FIREBASE_ACCESS_PERMISSION.`is`(dataId) -> currentPermission.value
        CONNECTION_MODE.`is`(dataId) -> offlineState.value
        else -> null
      }
    }

    // Three rows: the creation form and the separator take their fitted height, and the loading
    // panel takes the rest.
    val contentPanel =
      JPanel(TabularLayout("*", "Fit,Fit,*")).apply {
        add(
          NoteCreationView(
            scope,
            currentPermission,
            currentlySelectedIssue,
            offlineState,
            controller::addNote,
          ),
          TabularLayout.Constraint(0, 0),
        )

        val bottomSeparator =
          JSeparator().apply {
            foreground = JBColor.border()
          }

        add(
          bottomSeparator,
          TabularLayout.Constraint(1, 0),
        )

        add(detailedNotesLoadingPanel, TabularLayout.Constraint(2, 0))
        with(detailedNotesLoadingPanel) {
          add(detailedNotesPanel)
          setLoadingText("Loading")
          // The panel stays in the loading state until NotesStateCollector receives Ready or
          // Failure.
          startLoading()
        }
      }

    background = primaryContentBackground

    minimumSize = Dimension(JBUIScale.scale(40), 0)

    add(contentPanel, "main")
    // The panel starts on the empty card until a selected issue arrives.
    add(transparentPanel(), "empty")
    (layout as CardLayout).show(this, "empty")

    // Because of distinctUntilChanged, the card switches only when the extracted selection
    // changes. For example, Ready with a null issue shows "empty", and Ready with an issue shows
    // "main".
    scope.launch {
      controller.state
        .map { it.issues.map(SelectedIssueExtractor) }
        .distinctUntilChanged()
        .collect { selection ->
          // Contents are only shown once an issue is selected.
          isValidToShowContents = selection is LoadingState.Ready && selection.value != null
          (layout as CardLayout).show(
            this@CrashlyticsNotesView,
            if (isValidToShowContents) "main" else "empty",
          )
        }
    }
    scope.launch {
      // Duplicate notes states are dropped before they reach the collector, which rewrites the
      // table on each emission.
      controller.state
        .map { it.currentNotes }
        .distinctUntilChanged()
        .collect(NotesStateCollector(this@CrashlyticsNotesView))
    }
  }

  override fun paint(g: Graphics?) {
    // Children are painted first, so the status text is drawn on top of them.
    super.paint(g)
    displayTextWhenInvalid.paint(this, g)
  }

  override fun updateUI() {
    super.updateUI()
    // The safe call is needed because the JPanel constructor calls updateUI before this field is
    // initialized, so the field can still be null at that point.
    displayTextWhenInvalid?.font = StartupUiUtil.getLabelFont()
  }

  inner class DetailedNotesTableView() : TableView<Note>() {
    val emptyStateText =
      AppInsightsStatusText(this) { isEmpty && !detailedNotesLoadingPanel.isLoading }.apply {
        appendText("No notes", EMPTY_STATE_TITLE_FORMAT)
        appendLine("You can create one above.", EMPTY_STATE_TEXT_FORMAT, null)
      }

    init {
      background = primaryContentBackground

      tableHeader = null
      showHorizontalLines = true
      showVerticalLines = false
      setColumnSelectionAllowed(false)
      rowSelectionAllowed = false
      cellSelectionEnabled = false
      setFocusable(true)
      setFocusCycleRoot(true)
      putClientProperty(RenderingUtil.PAINT_HOVERED_BACKGROUND, false)
      setExpandableItemsEnabled(false)
      // adjust table row heights after columns get resized.
      addComponentListener(
        object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            updateRowHeights(this@DetailedNotesTableView)
          }
        }
      )
      // Replacing the items also recomputes the heights, because row heights depend on the
      // rendered note content.
      model.addTableModelListener { _ -> updateRowHeights(this) }
    }

    override fun getEmptyText(): StatusText {
      return emptyStateText
    }

    override fun updateUI() {
      super.updateUI()
      emptyStateText?.font = StartupUiUtil.getLabelFont()
    }

    internal fun updateRowHeights(table: JTable) {
      // The work is deferred with invokeLater so that renderers are measured after the resize or
      // model change has been applied. For example, with a rowHeight of 20 and cells preferring 16
      // and 48, the row gets 48. A row never drops below table.rowHeight.
      invokeLater {
        // Each row takes the preferred height of its tallest rendered cell.
        for (row in 0 until table.rowCount) {
          var rowHeight = table.rowHeight
          for (column in 0 until table.columnCount) {
            val component = table.prepareRenderer(table.getCellRenderer(row, column), row, column)
            rowHeight = max(rowHeight, component.preferredSize.height)
          }
          table.setRowHeight(row, rowHeight)
        }
      }
    }
  }
}
