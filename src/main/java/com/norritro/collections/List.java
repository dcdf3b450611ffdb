/*
 * Wraps the given items in a fixed-size list backed by their array.
 */
package com.norritro.collections;

import java.util.Arrays;

/**
 * Turns arrays into lists.
 */
public class List {

  @SafeVarargs
  public static <T> java.util.List<T> of(T... items) {
    return Arrays.asList(items);
  }
}
