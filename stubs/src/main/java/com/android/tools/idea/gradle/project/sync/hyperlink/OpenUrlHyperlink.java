// Stand-in for the IDE host: a link in a notification that opens a URL.
package com.android.tools.idea.gradle.project.sync.hyperlink;

public class OpenUrlHyperlink {
  private final String url;
  private final String text;

  public OpenUrlHyperlink(String url, String text) {
    this.url = url;
    this.text = text;
  }

  public String getUrl() {
    return url;
  }

  public String getText() {
    return text;
  }
}
