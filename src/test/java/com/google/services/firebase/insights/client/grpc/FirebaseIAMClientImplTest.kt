/*
 * Checks how the IAM client turns the permissions that a local resource-manager server grants per
 * project number into a Permission level. The test writes the grants to a temporary JSON file and
 * starts the server on it. It points the client at that server and at a signed-in user through
 * system properties, asks about one connection per project, and stops the server afterwards.
 */
package com.google.services.firebase.insights.client.grpc

import com.android.tools.idea.insights.Permission
import com.android.tools.idea.insights.VariantData
import com.google.cloud.resourcemanager.server.CloudResourceManagerServer
import com.google.services.firebase.insights.datamodel.CrashlyticsConnection
import com.google.services.firebase.insights.datamodel.CrashlyticsVariantConnection
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FirebaseIAMClientImplTest {
  @Test
  fun grantedPermissionsGiveThePermission() = runBlocking {
    val grants = Files.createTempFile("iam", ".json").toFile().apply {
      writeText(
        """{"projects/1": ["firebasecrashlytics.issues.list", "firebasecrashlytics.issues.update", "other"],
          "projects/2": ["firebasecrashlytics.issues.list"], "projects/3": ["firebasecrashlytics.issues.update"]}"""
      )
    }
    val server = CloudResourceManagerServer.start(grants)
    System.setProperty("firebase.cloudresourcemanager.url", "http://127.0.0.1:${server.address.port}/")
    System.setProperty("google.login.user", "dev@example.com")
    try {
      val module = Module(Project(File(".")), File("app"))
      val permissions = listOf("1", "2", "3").map { number ->
        val connection = CrashlyticsVariantConnection(CrashlyticsConnection("com.example", "1:$number:android:a", "p-$number", number), VariantData(module, "All"))
        FirebaseIAMClient.create().testIAMPermissions(connection)
      }
      // Project 1 holds both issue permissions plus an unrelated one and gets FULL; project 2
      // holds only list and gets READ_ONLY; project 3 holds only update and gets NONE.
      assertEquals(listOf(Permission.FULL, Permission.READ_ONLY, Permission.NONE), permissions)
    } finally {
      server.stop(0)
    }
  }
}
