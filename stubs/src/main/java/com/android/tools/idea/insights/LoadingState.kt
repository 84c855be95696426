// Stand-in for the IDE host: the state of a load, done when ready or failed.
package com.android.tools.idea.insights

sealed class LoadingState<out T> {
  object Loading : LoadingState<Nothing>()

  sealed class Done<out T> : LoadingState<T>()

  data class Ready<out T>(val value: T) : Done<T>()

  sealed class Failure(open val message: String?, open val cause: Throwable? = null) : Done<Nothing>()

  data class UnknownFailure(override val message: String?, override val cause: Throwable? = null) : Failure(message, cause)

  data class UnsupportedOperation(override val message: String?) : Failure(message)

  object TosNotAccepted : Failure("Terms of Service not accepted")

  fun <R> map(transform: (T) -> R): LoadingState<R> =
    when (this) {
      is Ready -> Ready(transform(value))
      is Failure -> this
      Loading -> Loading
    }
}
