package com.google.services.firebase.insights.datamodel

/** An app of a Firebase project, as google-services.json names it. */
data class CrashlyticsConnection(
  val appId: String,
  val mobileSdkAppId: String,
  val projectId: String,
  val projectNumber: String,
)
