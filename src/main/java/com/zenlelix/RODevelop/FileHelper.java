package com.zenlelix.RODevelop;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * Copies src to destPath, replacing what is there. Returns false when src can't be read or the
     * destination can't be written.
     */
    public static boolean copyFile(File src, String destPath) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }
}
