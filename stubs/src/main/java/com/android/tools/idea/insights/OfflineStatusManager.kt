// Stand-in for the IDE host: whether the insights views work online or from the cache.
package com.android.tools.idea.insights

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface OfflineStatusManager {
  val offlineStatus: StateFlow<ConnectionMode>
}

class OfflineStatusManagerImpl : OfflineStatusManager {
  override val offlineStatus = MutableStateFlow(ConnectionMode.ONLINE)
}
