/*
 * Turns device and operating-system event counts into IssueStats breakdowns of percentages. Each
 * top-level point is a StatsGroup, and whatever lies beyond the kept entries is merged into an
 * "Other" group. The legacy functions keep a fixed number of entries. summarizeDevices and
 * summarizeOses use resolveElementCountBy to pick the count from a minimum size and a percentage
 * cut-off. Every share comes from percentOf against the whole input's total, so nested model
 * points and their manufacturer groups use one scale.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.DataPoint
import com.android.tools.idea.insights.IssueStats
import com.android.tools.idea.insights.StatsGroup
import com.google.firebase.crashlytics.v1main.ReportGroup
import com.google.services.firebase.insights.proto.legacy.MetricsReportingApi

/**
 * Label for both the top-level remainder group and the remainder point inside each group.
 */
private const val OTHER_GROUP = "Other"

/**
 * Returns null for an empty list. Otherwise the summary model is the one with the most events.
 */
fun List<MetricsReportingApi.DeviceModel>.legacySummarizeDevices(
    groupSize: Int,
): IssueStats<Float>? {
    if (isEmpty()) return null
    // maxByOrNull returns null only for an empty list, which the check above already excludes.
    val summaryDevice = maxByOrNull { it.eventsCount } ?: return null
    // Every model and manufacturer share divides by this total, so a zero total gives NaN shares
    // through float division.
    val allDeviceEvents = sumOf { it.eventsCount }

    val manufacturerEvents =
        groupBy { it.manufacturer }
            .map { (manufacturer, devices) ->
                val manufacturerEvents = devices.sumOf { it.eventsCount }
                // Keeps at most groupSize models per manufacturer, largest first, each as a share
                // of all device events.
                val manufacturerDataPoints =
                    devices
                        .sortedByDescending { it.eventsCount }
                        .take(groupSize)
                        .map {
                            DataPoint(
                                it.readableModel,
                                it.eventsCount.percentOf(allDeviceEvents),
                            )
                        }

                // The manufacturer's whole share minus the kept models' shares becomes the
                // remainder point. For example, 40 with kept models at 25 and 10 gives an "Other"
                // point of 5.
                val outliers = manufacturerEvents.percentOf(allDeviceEvents)
                val summarizedOutliers = manufacturerDataPoints.sumOfFloat { it.percentage.toFloat() }
                val topManufacturerPlusOutliers =
                    manufacturerDataPoints + DataPoint(OTHER_GROUP, outliers - summarizedOutliers)

                StatsGroup(manufacturer, manufacturerEvents.percentOf(allDeviceEvents), topManufacturerPlusOutliers)
            }
            .sortedByDescending { it.percentage.toFloat() }

    // Manufacturers past the first groupSize, already sorted by share, are merged into one "Other"
    // group. That group is appended even when nothing is dropped, with a share of 0.
    val outliers = manufacturerEvents.drop(groupSize)
    return IssueStats(
        summaryGroup = summaryDevice.readableModel,
        points =
            manufacturerEvents.take(groupSize) +
                StatsGroup(
                    groupName = OTHER_GROUP,
                    percentage = outliers.fold(0.0F) { acc, group -> acc + group.percentage.toFloat() },
                    groups =
                        outliers
                            .map { DataPoint(it.groupName, it.percentage) }
                            .let {
                                // Inside the merged group, the first groupSize dropped
                                // manufacturers stay as named points, and the rest collapse into
                                // one "Other" point holding their summed share.
                                it.take(groupSize) +
                                    DataPoint(OTHER_GROUP, it.drop(groupSize).fold(0.0F) { acc, dp -> acc + dp.percentage.toFloat() })
                            },
                ),
    )
}

/**
 * Needs exactly one operating system with at least one version, otherwise returns null. The first
 * listed version is the summary, and versions keep the input order without sorting.
 */
fun List<MetricsReportingApi.OperatingSystem>.legacySummarizeOses(
    groupSize: Int,
): IssueStats<Float>? {
    if (size != 1) return null

    val summaryVersions = first()
    if (summaryVersions.versionsList.isEmpty()) return null
    val summaryOS = summaryVersions.versionsList.first().version
    // Version shares are relative to the OS-wide event count, not to the sum of the versions' own
    // counts.
    val allOSEvents = summaryVersions.eventsCount

    val versions =
        summaryVersions.versionsList
            .map { versionEvents ->
                StatsGroup(versionEvents.version, versionEvents.eventsCount.percentOf(allOSEvents), emptyList())
            }

    // Versions past groupSize form the "Other" group, whose points keep groupSize of them and sum
    // the rest into one point.
    val outliers = versions.drop(groupSize)
    return IssueStats(
        summaryGroup = summaryOS,
        points =
            versions.take(groupSize) +
                StatsGroup(
                    groupName = OTHER_GROUP,
                    percentage = outliers.fold(0.0F) { acc, group -> acc + group.percentage.toFloat() },
                    groups =
                        outliers
                            .map { DataPoint(it.groupName, it.percentage) }
                            .let {
                                it.take(groupSize) +
                                    DataPoint(OTHER_GROUP, it.drop(groupSize).fold(0.0F) { acc, dp -> acc + dp.percentage.toFloat() })
                            },
                ),
    )
}

/**
 * The summary device is the first report, not the busiest. Each report must carry exactly one
 * metric, because single() throws otherwise.
 */
fun List<ReportGroup>.summarizeDevices(
    minGroupSize: Int,
    minPercentage: Float,
): IssueStats<Float>? {
    if (isEmpty()) return null

    val summaryDevice = first().device
    val allDeviceEvents = sumOf { it.metricsList.single().eventsCount.value }

    val devicePoints =
        groupBy { it.device.manufacturer }
            .map { (manufacturer, reports) ->
                val manufacturerEvents = reports.sumOf { it.metricsList.single().eventsCount.value }
                // Sorting largest first lets the cut-off below stop at the first small model.
                val sortedReports = reports.sortedByDescending { it.metricsList.single().eventsCount.value }
                val manufacturerVariants =
                    sortedReports
                        .map {
                            DataPoint(
                                it.device.model,
                                it.metricsList.single().eventsCount.value.percentOf(allDeviceEvents),
                            )
                        }

                val outlierPercentagesPlusVariants = manufacturerVariants.map { it.percentage.toFloat() }
                // Counting stops at the first share at or below minPercentage but never goes below
                // minGroupSize. For example, shares 30, 12, 4, 1 with minPercentage 5 and
                // minGroupSize 1 keep 2 models, and with minGroupSize 3 keep 3.
                val groupSize = outlierPercentagesPlusVariants.resolveElementCountBy(minGroupSize, minPercentage)

                val outliers = manufacturerEvents.percentOf(allDeviceEvents)
                // Only the kept models are subtracted from the manufacturer share, so the "Other"
                // point covers every dropped model.
                val summarizedOutliers = manufacturerVariants.take(groupSize).sumOfFloat { it.percentage.toFloat() }
                val topManufacturerPlusOutliers =
                    manufacturerVariants.take(groupSize) + DataPoint(OTHER_GROUP, outliers - summarizedOutliers)

                StatsGroup(manufacturer, manufacturerEvents.percentOf(allDeviceEvents), topManufacturerPlusOutliers)
            }
            .sortedByDescending { it.percentage.toFloat() }

    // The same rule picks how many manufacturers stay at the top level, using manufacturer shares
    // sorted largest first.
    val groupSize = devicePoints.map { it.percentage.toFloat() }.resolveElementCountBy(minGroupSize, minPercentage)
    val outliers = devicePoints.drop(groupSize)
    // The top-level "Other" share is summed in Double and then converted to Float.
    return IssueStats(
        summaryGroup = summaryDevice.model,
        points =
            devicePoints.take(groupSize) +
                StatsGroup(
                    groupName = OTHER_GROUP,
                    percentage = outliers.fold(0.0) { acc, group -> acc + group.percentage.toFloat() }.toFloat(),
                    groups =
                        outliers
                            .map { DataPoint(it.groupName, it.percentage) }
                            .let {
                                // Within the "Other" group, named points are capped at
                                // minGroupSize rather than the resolved groupSize, and the
                                // remaining outliers sum to one point.
                                it.take(minGroupSize) +
                                    DataPoint(
                                        OTHER_GROUP,
                                        it.drop(minGroupSize).fold(0.0) { acc, dp -> acc + dp.percentage.toFloat() }.toFloat(),
                                    )
                            },
                ),
    )
}

/**
 * Returns null for an empty list. The first report's OS name becomes the summary, and each report
 * must carry exactly one metric.
 */
fun List<ReportGroup>.summarizeOses(
    minGroupSize: Int,
    minPercentage: Float,
): IssueStats<Float>? {
    if (isEmpty()) return null

    val allOSEvents = sumOf { it.metricsList.single().eventsCount.value }
    val summaryOS = first().operatingSystem.displayName

    // Reports stay in input order, so the cut-off below stops at the first share at or below
    // minPercentage as given.
    val versions =
        map {
            StatsGroup(
                it.operatingSystem.displayName,
                it.metricsList.single().eventsCount.value.percentOf(allOSEvents),
                emptyList(),
            )
        }

    val groupSize = versions.map { it.percentage.toFloat() }.resolveElementCountBy(minGroupSize, minPercentage)

    val outliers = versions.drop(groupSize)
    return IssueStats(
        summaryGroup = summaryOS,
        points =
            versions.take(groupSize) +
                StatsGroup(
                    groupName = OTHER_GROUP,
                    percentage = outliers.fold(0.0) { acc, group -> acc + group.percentage.toFloat() }.toFloat(),
                    groups =
                        outliers
                            .map { DataPoint(it.groupName, it.percentage) }
                            .let {
                                // As with devices, the inner points are capped at minGroupSize,
                                // and any further outliers form one summed "Other" point.
                                it.take(minGroupSize) +
                                    DataPoint(
                                        OTHER_GROUP,
                                        it.drop(minGroupSize).fold(0.0) { acc, dp -> acc + dp.percentage.toFloat() }.toFloat(),
                                    )
                            },
                ),
    )
}

/**
 * Share of total in percent as a Float. For example, 25 of 200 gives 12.5, and a zero total gives
 * NaN or Infinity.
 */
fun <T : Number> T.percentOf(total: T) = (this.toFloat() / total.toFloat()) * 100

/**
 * Float counterpart of sumOf that returns 0 for an empty iterable. It is inline, so the selector
 * lambda is not allocated.
 */
inline fun <T> Iterable<T>.sumOfFloat(selector: (T) -> Float): Float {
    var sum: Float = 0.0f
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

// Index of the first value at or below the threshold (all values when none is), but never less
// than minElementCount.
fun List<Float>.resolveElementCountBy(
    minElementCount: Int,
    threshold: Float,
) = indexOfFirst { it <= threshold }.let { if (it < 0) size else it }.coerceAtLeast(minElementCount)
