package com.norritro.reflection;

/**
 * Finds the types that a <code>U</code> type refers to.
 */
public interface TypesChecker<T, U> {
  T check(U type);
}
