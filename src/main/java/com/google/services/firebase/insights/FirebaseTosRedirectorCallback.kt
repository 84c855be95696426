package com.google.services.firebase.insights

import com.google.services.firebase.consolereceiver.callback.ReceiverCallback
import java.io.IOException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.mortbay.jetty.Request
import org.mortbay.jetty.handler.AbstractHandler

/** Handles the console's call back once the Terms of Service are accepted: answers it, then reports. */
class FirebaseTosRedirectorCallback(private val callback: ReceiverCallback) : AbstractHandler() {
  override fun handle(target: String, request: HttpServletRequest, response: HttpServletResponse, dispatch: Int) {
    (request as? Request)?.isHandled = true
    try {
      response.setStatus(HttpServletResponse.SC_OK)
      response.contentType = "text/plain"
      // A known length lets the console read the whole page though the receiver closes right after.
      val page = "Terms of Service accepted. You can go back to the IDE now.".toByteArray()
      response.setContentLength(page.size)
      response.outputStream.write(page)
      response.flushBuffer()
    } catch (e: IOException) {
      callback.onFailure("Could not answer the console", e)
      return
    }
    callback.onSuccess("Terms of Service accepted")
  }
}
