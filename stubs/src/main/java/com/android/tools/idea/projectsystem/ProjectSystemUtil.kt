// Stand-in for the IDE host: the project system's sync manager; the last result is that of the last GradleSyncState sync.
package com.android.tools.idea.projectsystem

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.intellij.openapi.project.Project

object ProjectSystemUtil {
  fun getSyncManager(project: Project) = SyncManager(project)
}

class SyncManager(private val project: Project) {
  fun getLastSyncResult() = SyncResult(GradleSyncState.lastSyncSucceeded(project))
}

class SyncResult(val isSuccessful: Boolean)
