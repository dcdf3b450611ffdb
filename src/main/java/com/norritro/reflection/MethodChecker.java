package com.norritro.reflection;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link TypesChecker} implementation that collects the names of the
 * return and parameter types of the methods of a <code>U</code> type.
 */
public class MethodChecker<T, U extends T> implements TypesChecker<Set<String>, U> {
  @Override
  public Set<String> check(U type) {
    Set<String> types = new HashSet<>();
    // Only methods the class declares itself, not inherited ones.
    for (Method method : ((Class<?>) type).getDeclaredMethods()) {
      types.add(method.getReturnType().getName());
      for (Class<?> parameter : method.getParameterTypes()) {
        types.add(parameter.getName());
      }
    }
    return types;
  }
}
