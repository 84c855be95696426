// Stand-in for the IDE host: something that releases its resources when its parent goes.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
