/*
 * Checks which IAM permissions the fetched credential holds on the connection's project by asking
 * Cloud Resource Manager to test a fixed permission list. The granted subset is then converted
 * into a Permission level. In integration test mode it returns full permission without any network
 * call.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.insights.Connection
import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.client.retryRpc
import com.google.api.client.auth.oauth2.Credential
import com.google.api.services.cloudresourcemanager.v3.model.TestIamPermissionsRequest
import com.google.services.firebase.insights.datamodel.ALL_PERMISSIONS
import com.google.services.firebase.insights.datamodel.fromPermissionList

internal class FirebaseIAMClientImpl(val credentialFetcher: () -> Credential) :
  FirebaseIAMClient {
  override suspend fun testIAMPermissions(connection: Connection): Permission {
    if (StudioFlags.CRASHLYTICS_INTEGRATION_TEST_MODE.get()) return Permission.FULL
    // A new authenticator, and with it a new lazily built client, is created on every call.
    val iamGrpcClient = CloudAuthenticator(credentialFetcher)
    val permissionsRequest = TestIamPermissionsRequest().apply { permissions = ALL_PERMISSIONS }
    // retryRpc wraps the blocking execute call; a response with no permissions field counts as an
    // empty granted list.
    return retryRpc {
      fromPermissionList(
        iamGrpcClient.cloudResourceManager
          .projects()
          .testIamPermissions("projects/${connection.projectNumber}", permissionsRequest)
          .execute()
          .permissions ?: emptyList()
      )
    }
  }
}
