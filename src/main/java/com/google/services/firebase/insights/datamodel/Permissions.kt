package com.google.services.firebase.insights.datamodel

import com.android.tools.idea.insights.Permission

private const val LIST_ISSUES = "firebasecrashlytics.issues.list"
private const val UPDATE_ISSUES = "firebasecrashlytics.issues.update"

/** The IAM permissions asked for: reading issues, then changing them (state, notes). */
val ALL_PERMISSIONS = listOf(LIST_ISSUES, UPDATE_ISSUES)

fun fromPermissionList(permissions: List<String>): Permission =
  when {
    permissions.containsAll(ALL_PERMISSIONS) -> Permission.FULL
    LIST_ISSUES in permissions -> Permission.READ_ONLY
    else -> Permission.NONE
  }
