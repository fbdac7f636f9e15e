package com.zenlelix.androidlame;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import de.sciss.jump3r.Main;

public class Encode {

    /**
     * Encodes the WAV file at wavPath into an MP3 file at mp3Path with LAME's defaults. Returns 0
     * when it is written, else a negative number.
     */
    public static int convertomp3(String wavPath, String mp3Path) {
        try {
            return new Main().run(new String[]{"--silent", wavPath, mp3Path});
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return -1;
        }
    }
}
