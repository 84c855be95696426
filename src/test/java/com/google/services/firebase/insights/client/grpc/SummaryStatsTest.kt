/*
 * Tests the functions that turn per-device and per-OS event counts into percentage summaries, for
 * report groups and for legacy metrics messages. flat() renders each IssueStats as its summary
 * group followed by one string per group. The inputs total 100 or 10 events, so counts read
 * directly as percentages.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.IssueStats
import com.google.firebase.crashlytics.v1main.Device
import com.google.firebase.crashlytics.v1main.IntervalMetrics
import com.google.firebase.crashlytics.v1main.OperatingSystem
import com.google.firebase.crashlytics.v1main.ReportGroup
import com.google.protobuf.Int64Value
import com.google.services.firebase.insights.proto.legacy.MetricsReportingApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SummaryStatsTest {
  private fun group(count: Long, maker: String = "", model: String = "", os: String = "") =
    ReportGroup.newBuilder()
      .addMetrics(IntervalMetrics.newBuilder().setEventsCount(Int64Value.of(count)))
      .setDevice(Device.newBuilder().setManufacturer(maker).setModel(model))
      .setOperatingSystem(OperatingSystem.newBuilder().setDisplayName(os))
      .build()

  /** Each group as "name percent [points]", percentages rounded. */
  private fun IssueStats<Float>.flat() =
    listOf(summaryGroup) + points.map { g -> "${g.groupName} ${Math.round(g.percentage)} " + g.groups.map { "${it.name} ${Math.round(it.percentage)}" } }

  @Test
  fun summarizeDevicesAndOses() {
    val devices = listOf(group(50, "Google", "Pixel 6"), group(20, "Google", "Pixel 7"), group(15, "Samsung", "S21"), group(10, "Xiaomi", "Mi 11"), group(5, "Oppo", "Reno"))
    // The leading entry is the summary group, here the most frequent model; with three groups
    // named, only Oppo's 5 of 100 events fall into Other.
    assertEquals(
      listOf("Pixel 6", "Google 70 [Pixel 6 50, Pixel 7 20, Other 0]", "Samsung 15 [S21 15, Other 0]", "Xiaomi 10 [Mi 11 10, Other 0]", "Other 5 [Oppo 5, Other 0]"),
      devices.summarizeDevices(3, 10f)!!.flat(),
    )
    // Both Google models are above the threshold, so both are listed.
    assertEquals(
      listOf("Pixel 6", "Google 70 [Pixel 6 50, Pixel 7 20, Other 0]", "Other 30 [Samsung 15, Other 15]"),
      devices.summarizeDevices(1, 16f)!!.flat(),
    )
    val oses = listOf(group(60, os = "Android 14"), group(30, os = "Android 13"), group(10, os = "Android 12"))
    // OS groups carry no sub-entries, so named versions show empty brackets, and Android 12's 10
    // events form Other.
    assertEquals(listOf("Android 14", "Android 14 60 []", "Android 13 30 []", "Other 10 [Android 12 10, Other 0]"), oses.summarizeOses(1, 10f)!!.flat())
    assertNull(emptyList<ReportGroup>().summarizeDevices(3, 10f))
    assertNull(emptyList<ReportGroup>().summarizeOses(3, 10f))
  }

  @Test
  fun legacySummarizeDevicesAndOses() {
    fun model(maker: String, model: String, count: Long) =
      MetricsReportingApi.DeviceModel.newBuilder().setManufacturer(maker).setReadableModel(model).setEventsCount(count).build()
    // Pixel 7 comes first in the input, yet the summary group is Pixel 6, the model with most
    // events (6 of 10).
    val devices = listOf(model("Google", "Pixel 7", 2), model("Google", "Pixel 6", 6), model("Samsung", "S21", 2))
    // Google's 8 of 10 events give 80; Pixel 7's 2 go into Google's Other, and Samsung's 2 go into
    // the top-level Other, named by manufacturer.
    assertEquals(
      listOf("Pixel 6", "Google 80 [Pixel 6 60, Other 20]", "Other 20 [Samsung 20, Other 0]"),
      devices.legacySummarizeDevices(1)!!.flat(),
    )
    val os = MetricsReportingApi.OperatingSystem.newBuilder().setEventsCount(10).apply {
      listOf("14" to 7L, "13" to 2L, "12" to 1L).forEach { (version, count) ->
        addVersions(MetricsReportingApi.OperatingSystem.VersionEvents.newBuilder().setVersion(version).setEventsCount(count))
      }
    }.build()
    // Of 10 events, version 14 has 7 (70); versions 13 and 12, with 2 and 1, make Other 30, listed
    // as 13 20 and Other 10.
    assertEquals(listOf("14", "14 70 []", "Other 30 [13 20, Other 10]"), listOf(os).legacySummarizeOses(1)!!.flat())
    assertNull(emptyList<MetricsReportingApi.DeviceModel>().legacySummarizeDevices(1))
    // Two OS messages give no summary, as does an empty device list.
    assertNull(listOf(os, os).legacySummarizeOses(1))
  }
}
