package com.daltetra.dip.util;

import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

/** A JSON file holding one object; get() parses it afresh (a new instance when the file does not exist). */
public class CachedJSONFile<T> {
    private final File file;
    private final Class<T> clazz;

    public CachedJSONFile(File file, Class<T> clazz) {
        this.file = file;
        this.clazz = clazz;
    }

    public synchronized T get() throws IOException {
        // A file holding only blanks or a JSON null also gives the default instance.
        T ret = file.isFile() ? JSON.parseFile(file, clazz) : null;
        if (ret == null) {
            try {
                // T needs a no-argument constructor; without one, get throws IOException whenever
                // the file is missing or empty.
                ret = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot create a default " + clazz.getSimpleName(), e);
            }
        }
        return ret;
    }

    public synchronized void write(T value) throws IOException {
        // Replaces the whole file and creates missing parent folders.
        JSON.prettyToFile(value, file);
    }
}
