// Stand-in for the IDE host: the app insights model (issues, events, notes, filters, stats).
package com.android.tools.idea.insights

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.intellij.openapi.module.Module
import java.time.Instant
import javax.swing.Icon

data class IssueId(val value: String)

enum class FailureType { UNKNOWN, FATAL, NON_FATAL, ANR }

enum class IssueState { OPEN, CLOSED }

enum class ConnectionMode {
  ONLINE,
  OFFLINE;

  val isOfflineMode: Boolean
    get() = this == OFFLINE
}

enum class Permission { NONE, READ_ONLY, FULL }

enum class TimeIntervalFilter(private val days: Long) {
  /**
   * Only a thirty-day interval exists in this stub, unlike the Android Studio filter, which also
   * offers shorter and longer intervals.
   */
  THIRTY_DAYS(30);

  /** The interval as [start, end] epoch millis, ending now. */
  fun asMillisFromNow(): Pair<Long, Long> {
    val now = System.currentTimeMillis()
    return now - days * 24 * 3600 * 1000 to now
  }
}

data class Version(val displayName: String = "") {
  companion object {
    val ALL = Version(displayName = "All versions")
  }
}

data class Device(val manufacturer: String, val displayName: String) {
  companion object
}

data class OperatingSystemInfo(val displayVersion: String, val displayName: String)

data class WithCount<T>(val count: Long, val value: T)

/** The filters of a request: the time interval, the versions (ALL for any) and the failure types. */
data class QueryFilters(
  val interval: TimeIntervalFilter = TimeIntervalFilter.THIRTY_DAYS,
  val version: Set<Version> = setOf(Version.ALL),
  val eventTypes: List<FailureType> = listOf(FailureType.FATAL, FailureType.NON_FATAL, FailureType.ANR),
)

data class IssueDetails(
  val id: IssueId,
  val title: String,
  val subtitle: String,
  val fatality: FailureType,
  val sampleEvent: String,
  val firstSeenVersion: String,
  val lastSeenVersion: String,
  val eventsCount: Long,
  val signals: Set<SignalType> = emptySet(),
) {
  companion object
}

enum class SignalType(private val label: String, val icon: Icon? = null) {
  SIGNAL_EARLY("Early"),
  SIGNAL_FRESH("Fresh"),
  SIGNAL_REGRESSED("Regressed"),
  SIGNAL_REPETITIVE("Repetitive");

  override fun toString() = label
}

data class CustomKey(val key: String, val value: String)

data class Log(val eventTime: Instant, val title: String, val params: Map<String, String>)

data class Event(
  val name: String,
  val eventTime: Instant,
  val device: Device,
  val operatingSystemInfo: OperatingSystemInfo,
  val stacktrace: String,
  val customKeys: List<CustomKey> = emptyList(),
  val logs: List<Log> = emptyList(),
) {
  val eventId: String
    get() = name.substringAfterLast('/')

  companion object
}

data class EventPage(val events: List<Event>, val token: String)

data class AppInsightsIssue(val issueDetails: IssueDetails, val sampleEvent: Event)

data class IssueVariant(val id: String, val eventsCount: Long)

data class NoteId(val issueId: IssueId, val noteId: String)

enum class NoteState { CREATED }

data class Note(val id: NoteId, val timestamp: Instant, val author: String, val body: String, val state: NoteState)

data class DataPoint<T : Number>(val name: String, val percentage: T)

data class StatsGroup<T : Number>(val groupName: String, val percentage: T, val groups: List<DataPoint<T>>)

data class IssueStats<T : Number>(val summaryGroup: String?, val points: List<StatsGroup<T>>)

data class DetailedIssueStats(val deviceStats: IssueStats<Float>?, val osStats: IssueStats<Float>?)

/** A connection to an app of a project in the crash reporting service. */
interface Connection {
  val mobileSdkAppId: String
  val projectId: String?
  val projectNumber: String
  val clientId: String
  val isConfigured: Boolean
}

data class VariantData(val module: Module, val variantName: String)

fun getAndroidAppId(module: Module): String? = GradleAndroidModel.get(module)?.applicationId
