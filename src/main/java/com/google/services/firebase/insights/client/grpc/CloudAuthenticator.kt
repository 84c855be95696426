/*
 * Lazily builds a single Cloud Resource Manager client over a shared HTTP transport. Each request
 * the client issues gets connect and read timeouts and is initialized with the credential that the
 * fetcher returns at that moment.
 */
package com.google.services.firebase.insights.client.grpc

import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.cloudresourcemanager.v3.CloudResourceManager

/** Builds a Cloud Resource Manager client whose requests are authorized with fetched credentials. */
class CloudAuthenticator(val credentialFetcher: () -> Credential) {
  /**
   * PUBLICATION mode lets concurrent first accesses each build a value, but only the first stored
   * value is kept and shared afterwards.
   */
  private val httpTransport: HttpTransport by
    lazy(LazyThreadSafetyMode.PUBLICATION) { NetHttpTransport() }

  val cloudResourceManager: CloudResourceManager by
    lazy(LazyThreadSafetyMode.PUBLICATION) {
      // The root URL can be overridden with a JVM system property; without it, the library's
      // default root is used.
      CloudResourceManager.Builder(
          httpTransport,
          GsonFactory.getDefaultInstance(),
        ) { request ->
          request.connectTimeout = CONNECTION_TIMEOUT_MS
          request.readTimeout = CONNECTION_TIMEOUT_MS
          credentialFetcher()?.initialize(request)
        }
        .setRootUrl(System.getProperty("firebase.cloudresourcemanager.url", CloudResourceManager.DEFAULT_ROOT_URL))
        .setApplicationName("GCTL")
        .build()
    }

  companion object {
    /**
     * 30000 ms, that is 30 seconds, used for both the connect and read limits.
     */
    private const val CONNECTION_TIMEOUT_MS = 30000
  }
}
