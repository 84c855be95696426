// Stand-in for the IDE host: sign-in; the signed-in user is the setting google.login.user (its
// access token google.login.token).
package com.google.gct.login2

import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.Credential
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CredentialedUser(val email: String) {
  val credential: Credential =
    Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(System.getProperty("google.login.token"))
}

class GoogleLoginService {
  private val user = MutableStateFlow(System.getProperty("google.login.user")?.let { CredentialedUser(it) })
  val activeUserFlow: StateFlow<CredentialedUser?> = user

  val email: String?
    get() = activeUserFlow.value?.email

  /** The host's part: another user signs in, or (null) the user signs out. */
  fun switchUser(email: String?) {
    user.value = email?.let { CredentialedUser(it) }
  }

  companion object {
    fun getInstance() = service<GoogleLoginService>()
  }
}
