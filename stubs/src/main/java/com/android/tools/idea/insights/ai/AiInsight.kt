// Stand-in for the IDE host: an AI insight on a crash.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.ai.codecontext.CodeContextTrackingInfo
import com.android.tools.idea.insights.ai.codecontext.Experiment

data class AiInsight(
  val rawInsight: String,
  val experimentType: Experiment = Experiment.UNKNOWN,
  val codeContextTrackingInfo: CodeContextTrackingInfo = CodeContextTrackingInfo(),
)
