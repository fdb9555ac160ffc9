/*
 * Stand-in for mobile-ffmpeg, which no registry here serves: hands the arguments on to the
 * machine's ffmpeg program and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
  public static int execute(String[] arguments) {
    List<String> command = new ArrayList<>();
    command.add("ffmpeg");
    command.add("-nostdin");
    command.addAll(Arrays.asList(arguments));
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      int rc = process.waitFor();
      if (rc != Config.RETURN_CODE_SUCCESS) Log.e(Config.TAG, output);
      return rc;
    } catch (IOException e) {
      Log.e(Config.TAG, "ffmpeg failed to start", e);
      return 1;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return Config.RETURN_CODE_CANCEL;
    }
  }
}
