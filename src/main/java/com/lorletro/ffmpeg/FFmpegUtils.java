/*
 * Declares one native method that takes an input URL and returns an int.
 */
package com.lorletro.ffmpeg;

public class FFmpegUtils {
    public static native int canOpenUrl(String input);
}
