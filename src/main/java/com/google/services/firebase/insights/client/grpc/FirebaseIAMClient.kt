package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.Permission
import com.google.gct.login2.GoogleLoginService

/** Tells what the signed-in user may do on a connection's project. */
interface FirebaseIAMClient {
  suspend fun testIAMPermissions(connection: Connection): Permission

  companion object {
    fun create(): FirebaseIAMClient =
      FirebaseIAMClientImpl { GoogleLoginService.getInstance().activeUserFlow.value!!.credential }
  }
}
