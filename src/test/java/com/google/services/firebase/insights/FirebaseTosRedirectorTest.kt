/*
 * Tests accepting the Firebase terms of service for a project. PersistentTosClient opens the
 * console in a browser with a local callback, and loading the callback page records the project in
 * TosPersistence under the signed-in user. The second test covers a cancelled redirector, a
 * signed-out user and a caller-supplied accept callback. accepted refers to the persisted map
 * itself, so entries written through the service show up in it.
 */
package com.google.services.firebase.insights

import com.android.tools.idea.insights.persistence.TosPersistence
import com.google.gct.login2.GoogleLoginService
import com.google.services.firebase.HostFixture
import com.google.services.firebase.insights.persistence.PersistentTosClient
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirebaseTosRedirectorTest {
  private val project = Project(File("."))
  private val accepted = TosPersistence.getInstance().state.userProjectMap

  @After
  fun signIn() = GoogleLoginService.getInstance().switchUser("dev@example.com")

  @Test
  fun consoleCallbackRecordsTheProjectForTheUser() {
    signIn()
    HostFixture.reset()
    // The first try returns false, because acceptance only arrives later through the browser
    // callback.
    assertFalse(PersistentTosClient.create().tryAcceptTos("tos-project", project))
    val url = HostFixture.await("[browse]")
    assertTrue(url, url.contains("/project/tos-project/overview?authuser=dev@example.com&"))
    // The text after "localhostPath=" is placed after the host and colon. Fetching that URL does
    // what the browser's return to the IDE would do.
    val page = URL("http://127.0.0.1:${url.substringAfter("localhostPath=").trim()}/").readText()
    assertEquals("Terms of Service accepted. You can go back to the IDE now.", page)
    // Polls for up to 10 s, 100 ms apart, until the project is recorded.
    for (i in 0 until 100) if (!TosPersistence.getInstance().isTosAccepted("tos-project")) Thread.sleep(100)
    assertTrue(accepted.getValue("dev@example.com").contains("tos-project"))
  }

  @Test
  fun cancelledOrSignedOutFlowsRecordNothing() {
    val canceled = object : ProgressIndicator() {
      override fun isCanceled() = true
    }
    // With an indicator that reports cancellation, run must return without recording the project.
    FirebaseTosRedirector(project, "canceled-project", "dev@example.com").run(canceled)
    assertFalse(accepted["dev@example.com"].orEmpty().contains("canceled-project"))

    var asked = false
    GoogleLoginService.getInstance().switchUser(null)
    // While signed out, tryAcceptTos returns false and never calls the accept callback.
    assertFalse(PersistentTosClient.create { _, _, _ -> asked = true }.tryAcceptTos("p", project))
    assertFalse(asked)
    signIn()
    // This callback records the project itself, and tryAcceptTos is then expected to return true
    // right away.
    val recording = PersistentTosClient.create { firebaseProject, user, _ -> accepted.getOrPut(user) { mutableSetOf() }.add(firebaseProject) }
    assertTrue(recording.tryAcceptTos("sync-project", project))
  }
}
