// Stand-in for the IDE host: runs a block later on the UI thread.
package com.intellij.openapi.application

fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)
