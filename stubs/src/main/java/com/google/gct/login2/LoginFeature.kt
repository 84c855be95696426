// Stand-in for the IDE host: a feature that needs the Google sign-in; plugins register theirs.
package com.google.gct.login2

import com.intellij.openapi.extensions.ExtensionPointName

abstract class LoginFeature {
  fun isLoggedIn() = GoogleLoginService.getInstance().email != null

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<LoginFeature>("com.google.gct.login2.loginFeature")
  }
}
