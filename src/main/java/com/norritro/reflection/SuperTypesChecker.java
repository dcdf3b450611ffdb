package com.norritro.reflection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link TypesChecker} implementation that collects the names of the
 * supertype and interfaces of a <code>U</code> type.
 *
 * Supported types:
 * <ul>
 *   <li>superType
 *   <li>interfaces
 * </ul>
 */
public class SuperTypesChecker<T, U extends T> implements TypesChecker<Set<String>, U> {
  @Override
  public Set<String> check(U type) {
    Set<String> types = new HashSet<>();
    Class<?> superClass = ((Class<?>) type).getSuperclass();
    // Null for Object, interfaces, primitives and void.
    if (superClass != null) {
      types.add(superClass.getName());
    }
    // Only directly declared interfaces are collected, not those inherited from superclasses.
    types.addAll(
        Arrays.asList(((Class<?>) type).getInterfaces())
            .parallelStream()
            .map(cls -> cls.getName())
            .collect(Collectors.toSet())
    );
    return types;
  }
}
