/*
 * Runs a cancellable modal task that opens the Firebase console in the browser so the user can
 * accept the Gemini terms, then waits for the console to call back to a local receiver. The
 * receiver is started first so that its port can be passed in the opened address. The task then
 * blocks until a request arrives or the indicator is canceled. On success the project id is added
 * to the user's set in the persisted terms state; any other status, or any exception, is only
 * logged.
 */
package com.google.services.firebase.insights

import com.android.tools.idea.insights.persistence.TosPersistence
import com.google.services.firebase.consolereceiver.CancellableReceiver
import com.google.services.firebase.consolereceiver.ReceiverResult
import com.google.services.firebase.consolereceiver.callback.CancellableReceiverHandlerFactory
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

class FirebaseTosRedirector(
  project: Project,
  private val firebaseProjectId: String,
  private val user: String,
) : Task.Modal(project, "Launching ToS Acceptance Flow", true) {
  private val callbackHandlerFactory = CancellableReceiverHandlerFactory {
    FirebaseTosRedirectorCallback(it)
  }

  override fun run(indicator: ProgressIndicator) {
    try {
      // use closes the receiver once waiting ends, whether by success, failure or exception, so
      // the local port does not stay open.
      CancellableReceiver(callbackHandlerFactory).use { receiver ->
        receiver.start()
        val url =
          "https://console.firebase.google.com/project/%s/overview?" +
            "authuser=%s&dlAction=AndroidStudioGeminiTos&localhostPath=%s"
        // The receiver's port goes in as localhostPath so that the console page knows where to
        // send its callback.
        BrowserUtil.browse(String.format(url, firebaseProjectId, user, receiver.port.toString()))
        // Blocks until the console reaches the local receiver; the lambda lets the wait end when
        // the user cancels the modal progress dialog.
        val result = receiver.waitForRequest { indicator.isCanceled }
        if (result.status == ReceiverResult.Status.SUCCESS) {
          // computeIfAbsent creates an empty set the first time a user is seen. A user who accepts
          // for two projects ends with both ids in one set, and adding the same id again leaves
          // the set unchanged.
          service<TosPersistence>()
            .state
            .userProjectMap
            .computeIfAbsent(user) { mutableSetOf<String>() }
            .add(firebaseProjectId)
        } else {
          Logger.getInstance(FirebaseTosRedirector::class.java)
            .info("Firebase in Gemini Terms of Service not accepted")
        }
      }
    } catch (e: Exception) {
      Logger.getInstance(FirebaseTosRedirector::class.java)
        .warn("Exception while accepting Firebase in Gemini Terms of Service", e)
    }
  }
}
