package com.lordavia.calculator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for writing files.
 */
public class FileUtils {

    /**
     * Copies what is left in the stream into the file, replacing its content.
     */
    public static void writeStreamToFile(final InputStream in, final File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buff = new byte[4096];
            int i;
            while ((i = in.read(buff)) != -1) {
                out.write(buff, 0, i);
            }
        } finally {
            out.close();
        }
    }
}
