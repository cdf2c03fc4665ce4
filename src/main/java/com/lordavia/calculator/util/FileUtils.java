/*
 * Finds the app's storage folder, maps file extensions to MIME types, sets file permissions by
 * running chmod, and copies a stream into a file. The methods are independent of each other; the
 * only shared state is the extension table, filled once when the class loads.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Helper class for operating files.
 *
 */
public class FileUtils {

    /**
     * Keys are lower-case extensions without the dot, and HashMap lookups are case-sensitive, so
     * "JPG" finds nothing. Some types have two keys: "mp3" and "mpga" both give audio/mpeg, and
     * "mov" and "qt" both give video/quicktime.
     */
    public static final HashMap<String, String> mimeTypes = new HashMap<String, String>();
    static {
        mimeTypes.put("avi", "video/x-msvideo");
        mimeTypes.put("bmp", "image/bmp");
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("mp3", "audio/mpeg");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("mpeg", "video/mpeg");
        mimeTypes.put("mpga", "audio/mpeg");
        mimeTypes.put("pbm", "image/x-portable-bitmap");
        mimeTypes.put("pcm", "audio/x-pcm");
        mimeTypes.put("pgm", "image/x-portable-graymap");
        mimeTypes.put("pict", "image/pict");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("pnm", "image/x-portable-anymap");
        mimeTypes.put("pntg", "image/x-macpaint");
        mimeTypes.put("ppm", "image/x-portable-pixmap");
        mimeTypes.put("qt", "video/quicktime");
        mimeTypes.put("ra", "audio/x-pn-realaudio");
        mimeTypes.put("ras", "image/x-cmu-raster");
        mimeTypes.put("snd", "audio/basic");
        mimeTypes.put("txt", "text/plain");
        mimeTypes.put("tiff", "image/tiff");
        mimeTypes.put("wav", "audio/x-wav");
        mimeTypes.put("wbmp", "image/vnd.wap.wbmp");
        mimeTypes.put("pdf", "application/pdf");
        mimeTypes.put("3gp", "video/3gpp");
        mimeTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeTypes.put("doc", "application/msword");
        mimeTypes.put("xls", "application/vnd.ms-excel");
        mimeTypes.put("ppt", "application/vnd.ms-powerpoint");
        mimeTypes.put("zip", "application/zip");
    }

    /**
     * Prefers the app's folder on external storage, but only while the medium is mounted and the
     * returned folder exists as a directory. Otherwise it falls back to the internal folder that
     * getDir returns, creating it if needed.
     */
    public static File getStorageDir(Context context, String dir) {
        File outputDir = null;
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            outputDir = context.getExternalFilesDir(dir);
            if (outputDir != null && outputDir.exists() && outputDir.isDirectory()) {
                return outputDir;
            }
        }
        outputDir = context.getDir(dir, Context.MODE_PRIVATE);
        return outputDir;
    }

    public static boolean setPermissions(final String permissions, final File file) {
        boolean result = false;
        if (file.exists()) {
            // Permissions go to chmod unchanged and apply recursively. For example, "755" on a
            // folder sets every file beneath it as well.
            final String command = "chmod -R " + permissions + " " + file.getAbsolutePath();
            final Runtime runtime = Runtime.getRuntime();
            InputStream se = null;
            Process sh = null;
            try {
                sh = runtime.exec(command);
                se = sh.getErrorStream();
                // Reading one byte waits until chmod either writes an error or closes its error
                // stream. A result of -1 means nothing was reported, and that is taken as success.
                // A file that does not exist, or a failing exec, leaves the result false.
                final int re = se.read();
                if (re == -1) {
                    result = true;
                }
            } catch (final IOException ioe) {
                // ignored
            } finally {
                if (se != null) {
                    try {
                        se.close();
                    } catch (final IOException e) {
                        // ignored
                    }
                }
                // Ends the process and closes its other pipes.
                if (sh != null) {
                    sh.destroy();
                }
            }
        }
        return result;
    }

    /**
     * Copies what is left in the stream into the file, replacing its content.
     */
    public static void writeStreamToFile(final InputStream in, final File file) throws IOException {
        // FileOutputStream truncates an existing file. Only the output stream is closed here, so
        // the caller still owns the input stream and must close it.
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buff = new byte[4096];
            int i;
            // Copies in chunks of up to 4096 bytes until read reports the end of the stream with
            // -1.
            while ((i = in.read(buff)) != -1) {
                out.write(buff, 0, i);
            }
        } finally {
            out.close();
        }
    }
}
