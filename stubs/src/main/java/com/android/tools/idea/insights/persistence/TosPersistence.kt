// Stand-in for the IDE host: the projects whose insight Terms of Service each user accepted.
package com.android.tools.idea.insights.persistence

import com.google.gct.login2.GoogleLoginService
import com.intellij.openapi.components.service

class TosPersistence {
  class State(val userProjectMap: MutableMap<String, MutableSet<String>> = mutableMapOf())

  val state = State()

  fun isTosAccepted(firebaseProject: String) =
    state.userProjectMap[GoogleLoginService.getInstance().email]?.contains(firebaseProject) == true

  companion object {
    fun getInstance() = service<TosPersistence>()
  }
}
