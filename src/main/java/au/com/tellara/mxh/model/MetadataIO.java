/*
 * Converts ObjectMeta to and from JSON using the shared Json mapper, and writes the indented form
 * to a file, wrapping every failure in a HarnessException.
 */
package au.com.tellara.mxh.model;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes object metadata as JSON.
 */
public final class MetadataIO {

    private MetadataIO() {}

    public static ObjectMeta read(InputStream in) {
        try {
            return Json.MAPPER.readValue(in, ObjectMeta.class);
        } catch (Exception e) {
            throw new HarnessException("bad metadata json", e);
        }
    }

    public static String toJson(ObjectMeta m) {
        try {
            // Indentation is enabled on a copy, so the shared mapper's settings stay as they were
            // for other callers; a trailing newline is added.
            return Json.MAPPER.copy()
                    .enable(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(m) + "\n";
        } catch (Exception e) {
            throw new HarnessException("metadata json", e);
        }
    }

    public static void write(ObjectMeta m, Path file) {
        try {
            // A bare file name has no parent, so directories are created only when there is one;
            // Files.writeString then replaces any existing file.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, toJson(m));
        } catch (Exception e) {
            throw new HarnessException("write " + file, e);
        }
    }
}
