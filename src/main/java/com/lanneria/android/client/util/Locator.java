/*
 * Process-wide registry keyed by class. It keeps one instance per key, a later register replaces
 * the earlier one, and locate returns null for an unregistered class.
 */
package com.lanneria.android.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Locator {

  private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

  public static <T> void register(Class<T> type, T instance) {
    instances.put(type, instance);
  }

  public static <T> T locate(Class<T> type) {
    return type.cast(instances.get(type));
  }
}
