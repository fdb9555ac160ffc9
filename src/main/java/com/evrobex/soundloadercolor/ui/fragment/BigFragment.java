/*
 * Shows either the privacy policy or the About screen, chosen by a menu item title passed in the
 * fragment arguments.
 */
package com.evrobex.soundloadercolor.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evrobex.soundloadercolor.R;

/**
 *
 * A fragment containing "About" or "Privacy Policy" layout
 *
 */
public class BigFragment  extends Fragment {
    private static final String TAG = "com.evrobex.soundloadercolor.ui.fragment.BigFragment";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Defaults to empty, so a fragment created without arguments, or without that key, falls
        // through to the About layout.
        String menuItemTitle = "";

        if (getArguments() != null)
            menuItemTitle = getArguments().getString(
                    getString(R.string.key_extra_menu_item_title), "");

        View rootView;

        if (menuItemTitle.equals(getString(R.string.title_menu_pp))) {
            rootView = inflater.inflate(R.layout.frag_pp, container, false);
            fillPrivacyPolicy(rootView);
        }
        else {
            rootView = inflater.inflate(R.layout.frag_about, container, false);
        }

        // Both layouts get a transparent background so whatever lies behind the fragment shows
        // through.
        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.transparent));

        return rootView;
    }

    // Set privacy policy fields
    private void fillPrivacyPolicy (View rootView) {
        String[] messages = getResources().getStringArray(R.array.msg_privacy_policy);

        TextView textBody = rootView.findViewById(R.id.text_pp_body);

        // Only the first entry of msg_privacy_policy is shown; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        textBody.setText(messages[0]);
    }
}
