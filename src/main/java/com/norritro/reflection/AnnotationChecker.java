package com.norritro.reflection;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link TypesChecker} implementation that collects the names of the
 * annotation types present on a <code>U</code> type at runtime.
 */
public class AnnotationChecker<T, U extends T> implements TypesChecker<Set<String>, U> {
  @Override
  public Set<String> check(U type) {
    return Arrays.stream(((Class<?>) type).getDeclaredAnnotations())
        .map(annotation -> annotation.annotationType().getName())
        .collect(Collectors.toSet());
  }
}
