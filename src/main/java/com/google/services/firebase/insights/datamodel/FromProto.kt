/*
 * Converts the crash reporting service's protos into the host's model types: devices, versions,
 * issues and events. It also turns a code context into the AI service's snippet proto. Issue and
 * event conversion reuse the device conversion, and unknown enum values fall back rather than
 * fail.
 */
package com.google.services.firebase.insights.datamodel

import com.android.tools.idea.insights.CustomKey
import com.android.tools.idea.insights.Device
import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.FailureType
import com.android.tools.idea.insights.IssueDetails
import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.Log
import com.android.tools.idea.insights.OperatingSystemInfo
import com.android.tools.idea.insights.SignalType
import com.android.tools.idea.insights.Version
import com.android.tools.idea.insights.ai.codecontext.CodeContext
import com.android.tools.idea.insights.client.toJavaInstant
import com.google.cloud.cloudaicompanion.v1main.CodeSnippet
import com.google.firebase.crashlytics.v1main.ErrorType
import com.google.firebase.crashlytics.v1main.Issue
import com.google.firebase.crashlytics.v1main.ReportGroup

fun Device.Companion.fromProto(proto: com.google.firebase.crashlytics.v1main.Device) =
  Device(proto.manufacturer, proto.model)

fun Version.Companion.fromProto(proto: com.google.firebase.crashlytics.v1main.Version) =
  Version(proto.displayName)

/**
 * The issue's data comes from the report group's issue, and its count comes from the group's
 * metrics.
 */
fun IssueDetails.Companion.fromProto(group: ReportGroup) =
  IssueDetails(
    id = IssueId(group.issue.id),
    title = group.issue.title,
    subtitle = group.issue.subtitle,
    fatality =
      when (group.issue.errorType) {
        ErrorType.FATAL -> FailureType.FATAL
        ErrorType.NON_FATAL -> FailureType.NON_FATAL
        ErrorType.ANR -> FailureType.ANR
        else -> FailureType.UNKNOWN
      },
    sampleEvent = group.issue.sampleEvent,
    firstSeenVersion = group.issue.firstSeenVersion,
    lastSeenVersion = group.issue.lastSeenVersion,
    eventsCount = group.metricsList.sumOf { it.eventsCount.value },
    signals =
      group.issue.signalsList.mapNotNullTo(mutableSetOf()) {
        when (it) {
          Issue.Signal.SIGNAL_EARLY -> SignalType.SIGNAL_EARLY
          Issue.Signal.SIGNAL_FRESH -> SignalType.SIGNAL_FRESH
          Issue.Signal.SIGNAL_REGRESSED -> SignalType.SIGNAL_REGRESSED
          Issue.Signal.SIGNAL_REPETITIVE -> SignalType.SIGNAL_REPETITIVE
          else -> null
        }
      },
  )

fun Event.Companion.fromProto(proto: com.google.firebase.crashlytics.v1main.Event) =
  Event(
    name = proto.name,
    eventTime = proto.eventTime.toJavaInstant(),
    device = Device.fromProto(proto.device),
    operatingSystemInfo = OperatingSystemInfo(proto.operatingSystem.displayVersion, proto.operatingSystem.displayName),
    stacktrace =
      proto.exceptionsList.joinToString("Caused by: ") { e ->
        "${e.type}: ${e.exceptionMessage}\n" + e.framesList.joinToString("") { "\tat $it\n" }
      },
    customKeys = proto.customKeysMap.map { (key, value) -> CustomKey(key, value) },
    logs = proto.logsList.map { Log(it.logTime.toJavaInstant(), it.title, it.paramsMap) },
  )

/**
 * Only the file path and the content are passed to the snippet.
 */
fun CodeContext.toCodeSnippet(): CodeSnippet = CodeSnippet.newBuilder().setFilePath(filePath).setCodeSnippet(content).build()
