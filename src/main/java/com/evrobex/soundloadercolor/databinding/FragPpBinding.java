/*
 * Binds the frag_pp layout's views to typed fields: two image buttons, a scroll view and two text
 * views, under a ConstraintLayout root. inflate creates the view tree, then bind resolves each
 * child in turn. bind returns a binding only when all five are present, otherwise it throws with
 * the name of the first missing id.
 */
package com.evrobex.soundloadercolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrobex.soundloadercolor.R;

public final class FragPpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnExit;

  @NonNull
  public final ImageButton buttonMvx;

  @NonNull
  public final ScrollView ppScroll;

  @NonNull
  public final TextView textPpBody;

  @NonNull
  public final TextView title;

  private FragPpBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnExit,
      @NonNull ImageButton buttonMvx, @NonNull ScrollView ppScroll, @NonNull TextView textPpBody,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.buttonMvx = buttonMvx;
    this.ppScroll = ppScroll;
    this.textPpBody = textPpBody;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragPpBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a standalone view tree with no parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragPpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false here so the parent is used only for layout parameters; attachment, if
    // requested, happens through addView instead.
    View root = inflater.inflate(R.layout.frag_pp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragPpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Lookups run in field order: btnExit, buttonMvx, pp_scroll, text_pp_body, title; the first
      // one that returns null stops the rest, so only that id is reported.
      id = R.id.btnExit;
      ImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.buttonMvx;
      ImageButton buttonMvx = ViewBindings.findChildViewById(rootView, id);
      if (buttonMvx == null) {
        break missingId;
      }

      id = R.id.pp_scroll;
      ScrollView ppScroll = ViewBindings.findChildViewById(rootView, id);
      if (ppScroll == null) {
        break missingId;
      }

      id = R.id.text_pp_body;
      TextView textPpBody = ViewBindings.findChildViewById(rootView, id);
      if (textPpBody == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragPpBinding((ConstraintLayout) rootView, btnExit, buttonMvx, ppScroll,
          textPpBody, title);
    }
    // Resolves the numeric id to its resource name, so a missing scroll view is reported by its
    // full pp_scroll resource name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
