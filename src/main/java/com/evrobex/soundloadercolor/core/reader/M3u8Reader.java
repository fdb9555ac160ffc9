package com.evrobex.soundloadercolor.core.reader;

import android.util.Log;

import com.evrobex.soundloadercolor.core.manager.SafetyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is our m3u8 parser.
 * It extracts the download urls from a playlist file in the documents folder
 */
public class M3u8Reader {
    private static final String TAG = M3u8Reader.class.getName();

    /**
     * Reads the playlist file, deletes it afterwards and
     * returns all lines that are not comments
     */
    public static ArrayList<String> extractDownloadUrls(String playlistFile) {
        // Only a name with no "." at all gets ".m3u". Any other name is used as given.
        if (!playlistFile.contains(".")) {
            playlistFile += ".m3u";
        }

        Log.i(TAG, "extracting urls from " + playlistFile);

        ArrayList<String> downloadUrls = new ArrayList<>();
        File downloadedFile;

        try {
            // The name is resolved inside the public Documents folder.
            downloadedFile = new File(SafetyManager.ABSOLUTE_PATH_DOCS + playlistFile);
            BufferedReader bufferedReader = new BufferedReader(new FileReader(downloadedFile));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines do not start with "#", so they are returned as empty entries.
                if (!line.startsWith("#")) { // Lines starting with '#' are playlist tags
                    downloadUrls.add(line);
                }
            }

            bufferedReader.close();

            // We don't want to keep that file
            if (!downloadedFile.delete()) {
                Log.w(TAG, "Failed to delete playlist file");
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Playlist m3u file not found! filename: " + playlistFile);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Error reading playlist m3u file! filename: " + playlistFile);
            e.printStackTrace();
        }

        Log.i(TAG, "Extracted urls: " + downloadUrls.size());

        // Never null. The list is empty when the file is missing and partial when a read fails
        // midway.
        return downloadUrls;
    }
}
