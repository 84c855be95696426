/*
 * Tests which Firebase app entries the manager builds from a fixture project's modules, variants
 * and services configs. Modules are given as colon-separated strings, and configs are written into
 * them. allFirebaseApps is read, then read again after a selected-variant change and after a
 * Gradle sync.
 */
package com.google.services.firebase.insights.config

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.google.services.firebase.HostFixture.project
import com.google.services.firebase.HostFixture.servicesJson
import com.google.services.firebase.HostFixture.writeConfig
import com.google.services.firebase.insights.datamodel.CrashlyticsConnection
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class FirebaseAppManagerTest {
  @Test
  fun oneConnectionPerRegisteredVariantAndPlaceholdersForTheRest() {
    val project = project("app:app:com.example.app:debug,release", "lib:library::debug", "wear:app:com.example.wear:debug")
    writeConfig(project, "app", servicesJson("demo-project", "com.example.app"))
    val apps = FirebaseAppManager(project).allFirebaseApps
    // Each variant of the configured app module gets an entry, the unconfigured wear module gets
    // one placeholder, and the library module gets none.
    assertEquals(
      listOf("app › debug: [demo] com.example.app", "app › release: [demo] com.example.app", "wear › (no connection)"),
      apps.value.map { it.titleText },
    )
    assertEquals(CrashlyticsConnection("com.example.app", "1:42:android:com.example.app", "demo-project", "42"), apps.value[0].connection)
    assertEquals(listOf("debug: [demo] com.example.app", "wear"), listOf(apps.value[0].shortMenuItemText, apps.value[2].menuItemText))
    assertEquals(listOf(true, false, false), apps.value.map { it.isPreferredConnection })
    // The preferred flag follows the selected variant written to the module's properties, with no
    // sync in between.
    File(project.basePath, "app/module.properties").appendText("selectedVariant=release\n")
    assertEquals(listOf(false, true, false), apps.value.map { it.isPreferredConnection })

    writeConfig(project, "wear", servicesJson("demo-project", "com.example.wear"))
    // After the wear config is written and the project synced, the placeholder becomes a real
    // debug entry.
    GradleSyncState.sync(project)
    assertEquals("wear › debug: [demo] com.example.wear", apps.value[2].titleText)
  }

  @Test
  fun brokenOrForeignConfigsGivePlaceholdersAndUnsyncedModulesNothing() {
    val project = project("a:app:com.example.a:debug", "b:app:com.example.b:debug", "c:app:com.example.c:")
    writeConfig(project, "a", "{ broken")
    writeConfig(project, "b", servicesJson("demo-project", "com.example.other"))
    writeConfig(project, "c", servicesJson("demo-project", "com.example.c"))
    val apps = FirebaseAppManager(project).allFirebaseApps.value
    // Unparsable and foreign-package configs leave placeholders; module c lists no variants and
    // gets no entry despite a matching config.
    assertEquals(listOf("a", "b"), apps.map { it.menuItemText })
  }
}
