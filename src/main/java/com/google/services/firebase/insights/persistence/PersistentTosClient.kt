/*
 * Reads terms-of-service acceptance from TosPersistence. Acceptance is started through an injected
 * callback, which by default queues a FirebaseTosRedirector for the project and the signed-in
 * user.
 */
package com.google.services.firebase.insights.persistence

import com.android.tools.idea.insights.client.TosClient
import com.android.tools.idea.insights.persistence.TosPersistence
import com.google.gct.login2.GoogleLoginService
import com.google.services.firebase.insights.FirebaseTosRedirector
import com.intellij.openapi.project.Project

class PersistentTosClient(
  private val tosAcceptor: (String, String, Project) -> Unit,
) : TosClient {

  override fun isTosAccepted(firebaseProject: String) =
    TosPersistence.getInstance().isTosAccepted(firebaseProject)

  /**
   * Returns false without calling the acceptor when no user email is available. Otherwise the
   * result is whatever persistence reports right after the acceptor returns.
   */
  fun tryAcceptTos(firebaseProject: String, project: Project): Boolean {
    val userEmail = getUserEmail() ?: return false
    tosAcceptor(firebaseProject, userEmail, project)
    return isTosAccepted(firebaseProject)
  }

  private fun getUserEmail() = GoogleLoginService.getInstance().email

  companion object {
    fun create(
      tosAcceptor: (String, String, Project) -> Unit = { firebaseProject, user, project ->
        FirebaseTosRedirector(project, firebaseProject, user).queue()
      }
    ) = PersistentTosClient(tosAcceptor)
  }
}
