// Stand-in for the IDE host: the UI thread is Swing's event thread; services are created once.
package com.intellij.openapi.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.SwingUtilities;

public class Application {
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public void assertIsDispatchThread() {
    if (!isDispatchThread()) {
      throw new IllegalStateException("Access is allowed from the event dispatch thread only");
    }
  }

  /** Returns the registered service, or creates it with its no-argument constructor. */
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.computeIfAbsent(serviceClass, cl -> {
      try {
        return cl.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + cl.getName(), e);
      }
    }));
  }

  /** The host's part: puts a service in place, as the host does with what a plugin declares. */
  public <T> void registerService(Class<T> serviceClass, T instance) {
    services.put(serviceClass, instance);
  }
}
