/*
 * Stand-in for mobile-ffmpeg, which no registry here serves: its return codes and log tag.
 */
package com.arthenica.mobileffmpeg;

public class Config {
  public static final String TAG = "mobile-ffmpeg";
  public static final int RETURN_CODE_SUCCESS = 0;
  public static final int RETURN_CODE_CANCEL = 255;
}
