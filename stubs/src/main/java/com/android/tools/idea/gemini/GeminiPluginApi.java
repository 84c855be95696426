// Stand-in for the IDE host: the AI assistant's API; here only who asks.
package com.android.tools.idea.gemini;

public interface GeminiPluginApi {
  enum RequestSource {
    CRASHLYTICS
  }
}
