// Stand-in for the IDE host: the UI and worker dispatchers, and coroutine scopes cancelled when their Disposable is disposed.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.swing.Swing

object AndroidDispatchers {
  /**
   * Dispatchers.Swing ignores IDE modality here, unlike the host's UI dispatcher, which schedules
   * with a modality state.
   */
  val uiThread: CoroutineDispatcher = Dispatchers.Swing
  val workerThread: CoroutineDispatcher = Dispatchers.Default
}

fun AndroidCoroutineScope(disposable: Disposable, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + AndroidDispatchers.workerThread + context).also { it.cancelOn(disposable) }

fun CoroutineScope.createChildScope(parentDisposable: Disposable): CoroutineScope =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job])).also { it.cancelOn(parentDisposable) }

private fun CoroutineScope.cancelOn(disposable: Disposable) = Disposer.register(disposable) { cancel() }
