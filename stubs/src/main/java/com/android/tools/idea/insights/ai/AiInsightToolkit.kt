// Stand-in for the IDE host: the AI insight helpers handed to the insights controller.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.ai.codecontext.CodeContextResolverImpl
import com.intellij.openapi.project.Project

class GeminiAiInsightsOnboardingProvider(project: Project)

class AiInsightToolkitImpl(
  project: Project,
  onboardingProvider: GeminiAiInsightsOnboardingProvider,
  codeContextResolver: CodeContextResolverImpl,
)
