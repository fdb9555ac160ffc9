/*
 * Joins downloaded MP3 chunk files into one tagged MP3 in the music folder using mobile-ffmpeg,
 * then either scans the result or cleans up the chunks. concatMp3Chunks picks a free target name,
 * deletes the playlist file and builds the argument list: concat input, optional cover input,
 * metadata, then codec options. It runs FFmpeg synchronously and passes the return code to
 * handleConcatConvertResults. The static counters are state shared across calls. chunksTotal must
 * hold the chunk count before concatenating or deleting, because both loops run over it.
 */
package com.evrobex.soundloadercolor.core;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.evrobex.soundloadercolor.activity.MainActivity;
import com.evrobex.soundloadercolor.core.manager.MediaManager;
import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;

public final class FfmpegRunner {

	private final static String TAG = FfmpegRunner.class.getName();

	/** ffmpeg metadata keys, in the same order as the tag values */
	private final static String FFMPEG_META_KEYS[] = {
	  "title", "artist", "album", "album_artist", "date", "genre", "disc", "track", "composer"
	};
  /**
   * Number of chunk files expected on disk; sets how many paths go into the concat input and how
   * many files deleteChunkFiles removes.
   */
  public static int chunksTotal = 0;
  public static int chunksDownloaded = 0;

  /** count of consecutive failed ffmpeg conversions */
  public static int conversion_retries = 0;

  /** ffmpeg concat using -i input mode with | separator */
	public static void concatMp3Chunks(int totalChunks, Context context) {
		Log.i(TAG,".concatMp3Chunks: "+totalChunks+" chunks");

		// Resets the shared download counter so the next batch starts counting from zero.
		chunksDownloaded = 0;
		PrefsManager prefsManager = new PrefsManager(context);
		String filename = prefsManager.getFileName();
		String ext = prefsManager.getFileExt();

		String targetPath = SafetyManager.ABSOLUTE_PATH_MUSIC + filename + ext;
		// Removes the downloaded playlist under the base name before the name may get a numeric
		// suffix below.
		deletePlaylist(filename);

		//manage filename conflicts by appending incrementing number
		int fileNum = 0;
		// Appends a growing number until the path is free. For example, if "song.mp3" exists, the
		// next try is "song1.mp3", then "song2.mp3".
		File audioFile = new File(targetPath);
		String baseName = filename;
		while (audioFile.exists()) {
			targetPath = SafetyManager.ABSOLUTE_PATH_MUSIC + baseName + ++fileNum + ext;
			filename = baseName.concat("" + fileNum);
			audioFile = new File(targetPath);
		}
		// The card shows and opens the file under the name taken here.
		prefsManager.setFileName(filename);
		List<String> args = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		// Builds the protocol input "concat:a|b|c"; with chunksTotal 3 it becomes
		// "concat:<docs>0.mp3|<docs>1.mp3|<docs>2.mp3". Chunk 0 is always added, even when
		// chunksTotal is 0.
		sb.append("concat:");
		sb.append(SafetyManager.ABSOLUTE_PATH_DOCS).append("0.mp3");
		for (int i=1; i<chunksTotal; ++i) {
			sb.append("|").append(SafetyManager.ABSOLUTE_PATH_DOCS).append(i).append(".mp3");
		}
		args.add("-y");
		args.add("-i");
		args.add(sb.toString());

    try {
      Log.i(TAG, "checking artwork url: " + prefsManager.getThumbnailUrl());
      // Jsoup refuses non-HTML responses with UnsupportedMimeTypeException, so an image URL lands
      // in the first catch and the artwork path is kept. Any other failure clears the path, and
      // the file is then made without a cover.
      Jsoup.connect(prefsManager.getThumbnailUrl()).get();
    } catch (UnsupportedMimeTypeException e) {
      Log.w(TAG, "valid artwork url");
    } catch (Exception e) {
      e.printStackTrace();
      Log.w(TAG, "invalid artwork url");
      prefsManager.setArtworkPath("");
    }
    if(!prefsManager.getArtworkPath().isEmpty()) {
      // Adds the cover as a second input and maps audio stream 0:0 plus image stream 1:0, scaled
      // to an 800x800 square.
      args.add("-i");
      args.add(prefsManager.getArtworkPath());
      args.add("-map");
      args.add("0:0");
      args.add("-map");
      args.add("1:0");
      args.add("-filter:v");
      args.add("scale=w=800:h=800,format=yuvj420p"); //square image
    }

		String[] tags;
		if(MainActivity.savedTagVals != null) {
      //use backup tags
			tags = MainActivity.savedTagVals;
			for (int i=0; i<tags.length; ++i) {
				args.add("-metadata");
				args.add(FFMPEG_META_KEYS[i] + "=" + tags[i]);
			}
		} else {
      //scraped tags
			tags = prefsManager.getMetadata();
			for (int i=0; i<tags.length-1; ++i) {
				args.add("-metadata");
				args.add(FFMPEG_META_KEYS[i] + "=" + tags[i]);
			}
		}
    if(!prefsManager.getArtworkPath().isEmpty()) {
      args.add("-acodec");
      args.add("copy");
      // ID3v2.3 tags plus title and comment on the video stream make the image be stored as the
      // front cover.
      args.add("-id3v2_version");
      args.add("3");
      args.add("-metadata:s:v");
      args.add("title=Album cover");
      args.add("-metadata:s:v");
      args.add("comment=Cover (front)");
    } else {
      args.add("-acodec");
      // Copies the audio stream as is, so the chunks are joined without re-encoding.
      args.add("copy");
    }
		args.add(targetPath);

		String command = TextUtils.join(" ", args);
		Log.i(TAG,"command: " + command);

		// Blocks until ffmpeg finishes; the return code picks success, cancel or failure handling.
		int rc = FFmpeg.execute(args.toArray(new String[0]));
		handleConcatConvertResults(rc, context, targetPath);
	}

	/**
	 * On success the retry counter is reset and a media scan runs on a new thread so the call
	 * returns at once. On cancel or failure the chunk files are deleted; only a failure increases
	 * conversion_retries.
	 */
	public static void handleConcatConvertResults(int rc, Context context, String targetPath) {
		if (rc == RETURN_CODE_SUCCESS) {
		  //make new mp3 file appear in file manager
			Log.i(Config.TAG, "Conversion SUCCESSFUL!");
			conversion_retries = 0;

			new Thread( () -> {
				Log.i(TAG, "Attempting to scan new mp3...");
				MediaManager mediaManager = new MediaManager(context, targetPath, SafetyManager.MIME_MP3);
				mediaManager.scan();
			}).start();
		} else if (rc == RETURN_CODE_CANCEL) {
			Log.w(Config.TAG, "ffmpeg concat+convert command cancelled by user");
			deleteChunkFiles();
			conversion_retries = 0;
		} else {
			Log.e(Config.TAG, "ffmpeg concat+convert command failed");
			deleteChunkFiles();
			++conversion_retries;
		}
	}

  /** deletes all chunk files including first (if chunksTotal is 0, deletes none) */
	public static void deleteChunkFiles() {
		for (int i=0; i<chunksTotal; ++i) {
			File file = new File(SafetyManager.ABSOLUTE_PATH_DOCS+i+".mp3");
			boolean deleted = file.delete();
			// A failed delete is only logged if the file is still there, so chunks that are
			// already gone stay silent.
			if(!deleted && file.exists()) {
				Log.w(TAG, "Failed to delete chunk #" + i);
			}
		}
	}
	public static void deletePlaylist(String filename) {
		String path = SafetyManager.ABSOLUTE_PATH_DOCS + filename + ".m3u";
		File file = new File(path);
		boolean deleted = file.delete();
		if(!deleted && file.exists()) {
			Log.w(TAG, "Failed to delete playlist file:"+ path);
		}
	}
}
