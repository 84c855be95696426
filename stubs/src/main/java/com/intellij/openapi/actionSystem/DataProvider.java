// Stand-in for the IDE host: answers the data asked for by a key's name.
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataProvider {
  Object getData(String dataId);
}
