/*
 * Shows one file's name and subtitle and opens it in a chosen player when tapped. onCreateView
 * turns the path from the arguments into a FileProvider content URI and stores the texts and a
 * view intent in fields. fillFileLayout then shows the texts and attaches a click listener that
 * launches a chooser for that intent.
 */
package com.evrobex.soundloadercolor.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evrobex.soundloadercolor.R;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;

import java.io.File;

/**
 *
 * A fragment showing a single converted MP3 file.
 * <br>
 * Clicking on it opens a player chooser
 */
public class FileFragment extends Fragment {

    private static final String TAG = "com.evrobex.soundloadercolor.ui.fragment.FileFragment";

    Intent viewFileIntent;
    String fileName, fileSubtitle;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Context context = container.getContext();
        // Falls back to an empty path when there are no arguments or the key is absent.
        final String path = getArguments() != null ? getArguments().getString(
                getString(R.string.key_extra_abs_filepath), "") : "";

        // get (relative) URI to access file with intent and FileProvider
        File fileObject = new File(path);

        // The authority is the application package name plus ".provider"; it must match a
        // FileProvider authority registered for the app, otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri mp3Uri = FileProvider.getUriForFile(container.getContext(), context.
                getApplicationContext().getPackageName() + ".provider", fileObject);

        // Keeps the text after the last slash: "/music/song.mp3" gives "song.mp3"; a path with no
        // slash gives lastIndexOf -1, so the whole string is kept.
        fileName = path.substring(path.lastIndexOf('/') + 1);
        fileSubtitle = getString(R.string.msg_open_file);

        // set intent to open file with a player
        viewFileIntent = new Intent();
        viewFileIntent.setAction(Intent.ACTION_VIEW);
        viewFileIntent.setDataAndType(mp3Uri, SafetyManager.MIME_MP3);
        // Grants the receiving player read access to the content URI, which it could not open
        // otherwise.
        viewFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        View rootView = inflater.inflate(R.layout.frag_file, container, false);

        // Must run after fileName and fileSubtitle are set above, since it copies them into the
        // views.
        fillFileLayout(rootView);
        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.transparent));
        return rootView;
    }

    // Set texts in a file template layout with the file name
    private void fillFileLayout (View rootView) {
        TextView fileNameView = rootView.findViewById(R.id.item_file_name),
                fileSubtitleView = rootView.findViewById(R.id.item_file_subtitle);
        fileNameView.setText(fileName);
        fileSubtitleView.setText(fileSubtitle);

        // Open file with player selector
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(
                        Intent.createChooser(
                                viewFileIntent,
                                getString(R.string.msg_open_file)
                        )
                );
            }
        });
    }
}
