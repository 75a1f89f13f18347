/*
 * Builds ffmpeg command lines for trimming and resizing a video, then passes them to a native
 * entry point as an argc/argv pair. Each builder method assembles one space-separated string and
 * calls excuteCmd, which logs it and splits it before calling ffmpegcore.
 */
package com.solnenia.sffmpegandroidtranscoder;

import android.util.Log;

public class MainActivity {

    public void trimVideo(String srcVideo, String targetVideo, int startTime, int duration) {
        StringBuilder command = new StringBuilder();
        command.append("ffmpeg");
        command.append(" -i ");
        command.append(srcVideo);
        // For example, trimVideo("a", "b", 5, 10) builds "ffmpeg -i a -ss 5 -t 10 -acodec copy
        // -vcodec copy b".
        command.append(" -ss ").append(startTime);
        command.append(" -t ").append(duration);
        command.append(" -acodec copy -vcodec copy ");
        command.append(targetVideo);
        excuteCmd(command.toString());
    }

    public void compressVideo(String srcVideo, String targetVideo) {
        StringBuilder command = new StringBuilder();
        command.append("ffmpeg");
        command.append(" -i ");
        command.append(srcVideo);
        command.append(" -s ").append("568x320");
        command.append(" -preset ultrafast ");
        command.append(targetVideo);

        excuteCmd(command.toString());
    }


    public void excuteCmd(String command) {

        Log.i("FFMpeg", "cmd = " + command);

        // The split is on single spaces, so a path that contains a space becomes several
        // arguments.
        String[] argv = command.split(" ");
        int argc = argv.length;
        ffmpegcore(argc, argv);
    }

    public native int ffmpegcore(int argc, String[] argv);
}
