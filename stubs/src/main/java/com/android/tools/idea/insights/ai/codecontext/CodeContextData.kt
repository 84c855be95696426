// Stand-in for the IDE host: the project code sent along with an insight request.
package com.android.tools.idea.insights.ai.codecontext

data class CodeContext(val filePath: String, val content: String)

enum class Experiment { UNKNOWN }

class CodeContextTrackingInfo

data class CodeContextData(
  val codeContext: List<CodeContext>,
  val experimentType: Experiment = Experiment.UNKNOWN,
  val codeContextTrackingInfo: CodeContextTrackingInfo = CodeContextTrackingInfo(),
)
