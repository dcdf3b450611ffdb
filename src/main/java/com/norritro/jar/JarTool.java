package com.norritro.jar;

import java.util.spi.ToolProvider;

/**
 * Runs the JDK's own jar tool in this JVM.
 */
public class JarTool {

  /**
   * Takes the arguments of the jar command line; returns its exit code, 0 on success.
   */
  public int jar(String... args) {
    return ToolProvider.findFirst("jar")
    .orElseThrow()
    .run(System.out, System.err, args);
  }
}
