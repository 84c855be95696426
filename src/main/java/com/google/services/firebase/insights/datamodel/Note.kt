/*
 * Converts a Crashlytics v1main Note proto into the IDE Note model. It parses the issue and note
 * ids out of the resource name and replaces an empty author with a generic label.
 */
package com.google.services.firebase.insights.datamodel

import com.android.tools.idea.insights.IssueId
import com.android.tools.idea.insights.Note
import com.android.tools.idea.insights.NoteId
import com.android.tools.idea.insights.NoteState
import com.android.tools.idea.insights.client.toJavaInstant

fun com.google.firebase.crashlytics.v1main.Note.fromProto(): Note {
  val id = extractIdFrom(name)
  val instant = createTime.toJavaInstant()
  val author = if (author.isNotEmpty()) author else "Project member"
  return Note(id, instant, author, body, NoteState.CREATED)
}

private fun extractIdFrom(name: String): NoteId {
  // Group values are the whole match followed by project, app, issue and note, so a match has five
  // of them. "projects/p/apps/a/issues/i/notes/n" gives IssueId("i") and note "n".
  val regex = "projects/(.+)/apps/(.+)/issues/(.+)/notes/(.+)".toRegex()
  val matchResult = regex.matchEntire(name)?.groupValues
  assert(matchResult?.size == 5) { "Failed to extract note id from the name ($name)." }

  return NoteId(IssueId(matchResult!![3]), matchResult[4])
}
