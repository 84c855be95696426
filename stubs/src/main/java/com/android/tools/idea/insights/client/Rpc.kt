// Stand-in for the IDE host: running and retrying RPCs, and the ToS clients.
package com.android.tools.idea.insights.client

import com.android.tools.idea.insights.LoadingState
import com.google.protobuf.Timestamp
import com.intellij.openapi.diagnostic.Logger
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

/** Runs [block]; a failed call gives [notFoundFallback]. */
suspend inline fun <T> runGrpcCatching(
  notFoundFallback: LoadingState.Done<T>,
  crossinline block: suspend () -> LoadingState.Done<T>,
): LoadingState.Done<T> =
  try {
    block()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Logger.getInstance(AppInsightsClient::class.java).warn("Request failed: $e")
    notFoundFallback
  }

/** Runs [block], again while the server is unavailable, at most [attempts] times. */
suspend fun <T> retryRpc(attempts: Int = 3, block: suspend () -> T): T {
  repeat(attempts - 1) {
    try {
      return block()
    } catch (e: StatusRuntimeException) {
      if (e.status.code != Status.Code.UNAVAILABLE) throw e
    }
  }
  return block()
}

fun Timestamp.toJavaInstant(): Instant = Instant.ofEpochSecond(seconds, nanos.toLong())

interface TosClient {
  fun isTosAccepted(firebaseProject: String): Boolean
}

class StubTosClient(private val accepted: Boolean) : TosClient {
  override fun isTosAccepted(firebaseProject: String) = accepted
}
