// Stand-in for the Velocity API, which Maven Central does not serve: called members only.
// It hands an event, in the caller's thread and at once, to each registered @Subscribe method whose parameter takes it.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
  private final List<Object> listeners = new CopyOnWriteArrayList<>();

  public void register(Object plugin, Object listener) { listeners.add(listener); }

  public <E> E fire(E event) {
    for (Object listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
            && method.getParameterTypes()[0].isInstance(event)) {
          try {
            method.invoke(listener, event);
          } catch (ReflectiveOperationException e) {
            e.printStackTrace(); // as the proxy does, a failing listener is reported and the others still run
          }
        }
      }
    }
    return event;
  }
}
