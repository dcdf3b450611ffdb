/*
 * Opens a File as a JarFile; on an IOException it logs the error and returns null, so callers must
 * check for null.
 */
package com.norritro.jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a JarFile.
 */
public class JarFiler {
    private static final Logger LOG = LoggerFactory.getLogger("JarFiler");

    public static JarFile toJarFile(File aFile) {
        JarFile aJarFile = null;
        try {
            aJarFile = new JarFile(aFile);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return aJarFile;
    }

}
