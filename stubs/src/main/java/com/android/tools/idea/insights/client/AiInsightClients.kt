// Stand-in for the IDE host: the AI insight services, answering with an insight computed from the
// request (the crash's first stack trace line and the code files sent with it).
package com.android.tools.idea.insights.client

import com.android.tools.idea.insights.Event
import com.android.tools.idea.insights.ai.AiInsight
import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.google.cloud.cloudaicompanion.v1main.CrashlyticsAiInsightsInputDataContext
import com.google.protobuf.GeneratedMessageV3
import com.google.protobuf.StringValue
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import io.grpc.ClientInterceptor

interface AiInsightClient {
  suspend fun fetchCrashInsight(projectId: String, request: GeneratedMessageV3): AiInsight
}

/** The Gemini request: a prompt with the event's stack trace and the code context. */
fun createGeminiInsightRequest(event: Event, codeContextData: CodeContextData): GeneratedMessageV3 =
  StringValue.of(
    "Explain this crash:\n${event.stacktrace}\n" +
      codeContextData.codeContext.joinToString("") { "File ${it.filePath}:\n${it.content}\n" }
  )

class GeminiAiInsightClient private constructor() : AiInsightClient {
  override suspend fun fetchCrashInsight(projectId: String, request: GeneratedMessageV3): AiInsight {
    val lines = (request as StringValue).value.lines()
    val files = lines.filter { it.startsWith("File ") }.map { it.removePrefix("File ").removeSuffix(":") }
    return AiInsight("The crash starts at `${lines.getOrElse(1) { "" }}`; look at: ${files.ifEmpty { listOf("no files") }.joinToString()}")
  }

  companion object {
    fun create(project: Project) = GeminiAiInsightClient()
  }
}

class TitanAiInsightClient private constructor() : AiInsightClient {
  override suspend fun fetchCrashInsight(projectId: String, request: GeneratedMessageV3): AiInsight {
    val context = request as CrashlyticsAiInsightsInputDataContext
    val files = context.dataProvider.codeSnippetsList.map { it.filePath }
    return AiInsight("Issue ${context.issueId} (event ${context.compoundSessionId}); look at: ${files.ifEmpty { listOf("no files") }.joinToString()}")
  }

  companion object {
    fun create(parentDisposable: Disposable, interceptor: ClientInterceptor) = TitanAiInsightClient()
  }
}
