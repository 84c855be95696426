package com.google.services.firebase.insights.client

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.insights.FailureType

/** Insights come from the Titan service when the host flag says so, else from Gemini. */
internal val useTitan: Boolean
  get() = StudioFlags.CRASHLYTICS_TITAN_INSIGHT_PROVIDER.get()

/** Insights are offered for crashes and ANRs. */
internal val aiInsightSupportedFailureType = setOf(FailureType.FATAL, FailureType.ANR)
