// Stand-in for the IDE host: finds the project code that an insight request sends along.
package com.android.tools.idea.insights.ai.codecontext

import com.intellij.openapi.project.Project

class CodeContextResolverImpl(project: Project)
