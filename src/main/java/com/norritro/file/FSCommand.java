package com.norritro.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * File system commands on the default file system.
 */
public class FSCommand {

  /**
   * Copies a file, or a folder with everything below it, to `to`, overwriting files of the same name.
   * Nothing is copied when both name the same file.
   */
  public static void cp(Path from, Path to) throws IOException {
    if (Files.exists(to) && Files.isSameFile(from, to)) {
      return;
    }
    if (Files.isDirectory(from)) {
      FileUtils.copyDirectory(from.toFile(), to.toFile());
    } else {
      FileUtils.copyFile(from.toFile(), to.toFile());
    }
  }
}
