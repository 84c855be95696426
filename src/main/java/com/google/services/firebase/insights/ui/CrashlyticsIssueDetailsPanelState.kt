/*
 * Models what the issue details panel shows as a sealed set of states: nothing selected, an event
 * loading, an event loaded, or a load that failed. Every state carries the filters that build the
 * console link. Events are cut down to the strings, time, logs and keys the event panel shows.
 */
package com.google.services.firebase.insights.ui

import com.android.tools.idea.insights.AppInsightsState
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.CustomKey
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.LoadingState
import com.android.tools.idea.insights.Log
import com.android.tools.idea.insights.TimeIntervalFilter
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.ui.DetailsPanelHeaderModel
import java.time.Instant

/** The view model of [CrashlyticsIssueDetailsPanel]. */
sealed class CrashlyticsIssueDetailsPanelState {
  /**
   * Every state has filters, even with no issue selected, so the current selection is always
   * known.
   */
  abstract val filters: Filters

  data class Deselected(override val filters: Filters) : CrashlyticsIssueDetailsPanelState()

  /**
   * LoadingEvent, Complete and FailedToLoadEvent keep the issue and header, so the header stays on
   * screen while the event changes.
   */
  data class LoadingEvent(
    val issueDetails: IssueDetails,
    val headerModel: DetailsPanelHeaderModel,
    override val filters: Filters,
  ) : CrashlyticsIssueDetailsPanelState()

  data class Complete(
    val issueDetails: IssueDetails,
    val headerModel: DetailsPanelHeaderModel,
    val event: Event,
    override val filters: Filters,
  ) : CrashlyticsIssueDetailsPanelState()

  /**
   * The failure is kept so the panel can show its cause's message or its own.
   */
  data class FailedToLoadEvent(
    val issueDetails: IssueDetails,
    val headerModel: DetailsPanelHeaderModel,
    val failure: LoadingState.Failure,
    override val filters: Filters,
  ) : CrashlyticsIssueDetailsPanelState()

  /** What the console link of an event is built from. */
  data class Filters(val connection: Connection?, val interval: TimeIntervalFilter, val versions: Set<Version>) {
    companion object {
      /**
       * The connection is the selected one and may be null; the interval and version set are the
       * current filters.
       */
      fun fromInsightsState(state: AppInsightsState) =
        Filters(state.connections.selected, state.filters.interval, state.filters.version)
    }
  }

  /** The event as the panel shows it. */
  data class Event(
    val id: String,
    val stacktrace: String,
    val device: String,
    val operatingSystem: String,
    val time: Instant,
    val logs: List<Log>,
    val customKeys: List<CustomKey>,
  ) {
    companion object {
      /**
       * The device string joins manufacturer and display name with a space, e.g. Maker and Phone 7
       * give "Maker Phone 7".
       */
      fun fromEvent(event: com.android.tools.idea.insights.Event) =
        Event(
          event.eventId,
          event.stacktrace,
          "${event.device.manufacturer} ${event.device.displayName}",
          event.operatingSystemInfo.displayName,
          event.eventTime,
          event.logs,
          event.customKeys,
        )
    }
  }
}
