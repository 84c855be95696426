// Interim, until the top-level insights files and the console receiver join the build (then this
// folder goes): the ToS acceptance flow as PersistentTosClient calls it.
package com.google.services.firebase.insights

import com.intellij.openapi.project.Project

class FirebaseTosRedirector(project: Project, firebaseProjectId: String, user: String) {
  fun queue(): Unit = throw UnsupportedOperationException("The ToS acceptance flow is not in this build yet.")
}
