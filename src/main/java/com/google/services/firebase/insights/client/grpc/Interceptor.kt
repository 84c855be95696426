/*
 * Wraps each outgoing gRPC call so that an Authorization header is set just before the call
 * starts.
 */
package com.google.services.firebase.insights.client.grpc

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor

/**
 * The header value is plain text, so it uses the ASCII marshaller.
 */
private val AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)

/** Adds the bearer token header to every call; an empty token adds none. */
class Interceptor(private val authTokenFetcher: () -> String) : ClientInterceptor {
  override fun <ReqT, RespT> interceptCall(
    method: MethodDescriptor<ReqT, RespT>,
    callOptions: CallOptions,
    next: Channel,
  ): ClientCall<ReqT, RespT> =
    object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
      override fun start(responseListener: Listener<RespT>, headers: Metadata) {
        // The fetcher runs at every call start, so a changed token takes effect without rebuilding
        // the channel.
        val token = authTokenFetcher()
        if (token.isNotEmpty()) headers.put(AUTHORIZATION, "Bearer $token")
        super.start(responseListener, headers)
      }
    }
}
