/*
 * Checks SuperTypesChecker and ComposedTypesChecker on a nested Sample class that extends Base,
 * implements Runnable, is marked @Deprecated and declares run and parent.
 */
package com.norritro.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class TypesCheckerTest {
  static class Base {
  }

  @Deprecated
  static class Sample extends Base implements Runnable {
    @Override
    public void run() {
    }

    Base parent(Integer index) {
      return null;
    }
  }

  @Test
  void superTypesCheckerNamesTheSuperclassAndDeclaredInterfaces() {
    assertEquals(Set.of(Base.class.getName(), "java.lang.Runnable"),
                 new SuperTypesChecker<Object, Class<?>>().check(Sample.class));
    // Object has no superclass and no interfaces.
    assertEquals(Set.of(), new SuperTypesChecker<Object, Class<?>>().check(Object.class));
  }

  @Test
  void composedTypesCheckerMergesAllThreeCheckers() {
    // void comes from run, Integer from parent and Deprecated from the annotation; Base comes in
    // twice but the set keeps it once.
    assertEquals(Set.of(Base.class.getName(), "java.lang.Runnable", "void", "java.lang.Integer",
                        "java.lang.Deprecated"),
                 new ComposedTypesChecker<String, Class<?>>().check(Sample.class));
  }
}
