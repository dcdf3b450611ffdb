/*
 * Collects the names reported by three TypesChecker instances for one type into a single HashSet,
 * so duplicates across checkers collapse and the result has no order.
 */
package com.norritro.reflection;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Composed {@link TypesChecker} implementation that merges the results of
 * the supertypes, method and annotation checkers.
 */
public class ComposedTypesChecker<T, U> implements TypesChecker<Set<T>, U> {
  private TypesChecker<Set<String>, U> superTypesChecker = new SuperTypesChecker<>();
  private TypesChecker<Set<String>, U> methodChecker = new MethodChecker<>();
  private TypesChecker<Set<String>, U> annotationChecker = new AnnotationChecker<>();

  @Override
  public Set<T> check(U type) {
    Set<T> types = new HashSet<>();
    // The casts are unchecked: the merged elements are the Strings the checkers return, whatever T
    // is declared as.
    types.addAll((Collection<? extends T>) superTypesChecker.check(type));
    types.addAll((Collection<? extends T>) methodChecker.check(type));
    types.addAll((Collection<? extends T>) annotationChecker.check(type));
    return types;
  }
}
