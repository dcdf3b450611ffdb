/*
 * Saves one object of type T to a file with Java serialization and reads it back without throwing.
 * from gives an empty Optional when the file is absent, unreadable or of an unknown class. to
 * returns false on an I/O error and otherwise reports whether the file exists after writing. Both
 * log errors with their stack traces.
 */
package com.norritro.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectSerializer<T> {
    private static final Logger LOG = LoggerFactory.getLogger("ObjectSerializer");

    public Optional<T> from(Path location) {
        Optional<T> serializable = Optional.empty();
        if (Files.exists(location))
            try (ObjectInputStream readIn = new ObjectInputStream(new FileInputStream(location.toFile()))) {
                // The cast is unchecked, so the stored object's actual class is not compared with
                // T here.
                T deSer = (T) readIn.readObject();
                serializable = Optional.of(deSer);
            } catch (IOException | ClassNotFoundException e) {
                LOG.error(e.getMessage(), e);
            }
        return serializable;
    }

    public boolean to(Path cachePath, T items) {
        try (ObjectOutputStream objOut = new ObjectOutputStream(new FileOutputStream(cachePath.toFile()))) {
            objOut.writeObject(items);
            objOut.flush();
        } catch (IOException ioe) {
            LOG.error(ioe.getMessage(), ioe);
            return false;
        }
        // Reports whether the written file exists afterwards.
        return cachePath.toFile()
                        .exists();
    }
}
