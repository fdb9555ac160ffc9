/*
 * Binds the main screen layout to typed view fields. inflate builds the activity_main layout,
 * optionally adds it to a parent, and passes it to bind. bind looks up each required child by id
 * in a fixed order and either returns a binding holding all of them or throws, naming the first id
 * it could not find. The root must be a ConstraintLayout; it is both the view returned by getRoot
 * and the mainLayout field, and numProgress is the bar DownloadService fills with chunk progress.
 */
package com.evrobex.soundloadercolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.appbar.AppBarLayout;
import com.mancj.materialsearchbar.MaterialSearchBar;
import com.evrobex.soundloadercolor.R;
import com.varunest.loader.TheGlowingLoader;

/**
 * Every field is final and set once in the private constructor, so a binding can only be obtained
 * through inflate or bind.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Same object as mainLayout; kept private and exposed through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final ConstraintLayout bigFragHolder;

  @NonNull
  public final ConstraintLayout blurView;

  @NonNull
  public final ImageButton btnDone;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnPaste;

  @NonNull
  public final ConstraintLayout containerPreview;

  @NonNull
  public final ConstraintLayout fileFragHolder;

  @NonNull
  public final EditText filenameEdittext;

  @NonNull
  public final TheGlowingLoader glowingLoader;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final ImageView ivCircle;

  @NonNull
  public final TextView mainHint;

  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final ScrollView mainScroll;

  @NonNull
  public final MaterialSearchBar mainSearchBar;

  /**
   * Set from DownloadService's receiver to the truncated percent of chunks downloaded.
   */
  @NonNull
  public final NumberProgressBar numProgress;

  @NonNull
  public final CardView previewCard;

  @NonNull
  public final WebView previewWebview;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so only bind can create an instance, after every lookup has succeeded; the argument
   * order in bind's return must match this parameter list.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull ConstraintLayout bigFragHolder, @NonNull ConstraintLayout blurView,
      @NonNull ImageButton btnDone, @NonNull ImageButton btnDownload,
      @NonNull ImageButton btnPaste, @NonNull ConstraintLayout containerPreview,
      @NonNull ConstraintLayout fileFragHolder, @NonNull EditText filenameEdittext,
      @NonNull TheGlowingLoader glowingLoader, @NonNull ImageView imgPreview,
      @NonNull ImageView ivCircle, @NonNull TextView mainHint,
      @NonNull ConstraintLayout mainLayout, @NonNull ScrollView mainScroll,
      @NonNull MaterialSearchBar mainSearchBar, @NonNull NumberProgressBar numProgress,
      @NonNull CardView previewCard, @NonNull WebView previewWebview, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.bigFragHolder = bigFragHolder;
    this.blurView = blurView;
    this.btnDone = btnDone;
    this.btnDownload = btnDownload;
    this.btnPaste = btnPaste;
    this.containerPreview = containerPreview;
    this.fileFragHolder = fileFragHolder;
    this.filenameEdittext = filenameEdittext;
    this.glowingLoader = glowingLoader;
    this.imgPreview = imgPreview;
    this.ivCircle = ivCircle;
    this.mainHint = mainHint;
    this.mainLayout = mainLayout;
    this.mainScroll = mainScroll;
    this.mainSearchBar = mainSearchBar;
    this.numProgress = numProgress;
    this.previewCard = previewCard;
    this.previewWebview = previewWebview;
    this.toolbar = toolbar;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches by hand afterwards, so bind receives the
    // layout's own root rather than the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labelled block: any failed lookup breaks out to the throw below, and only a full pass
    // reaches the return inside it. Lookups run in field order, so when several views are missing
    // only the first is reported, for example appbar before toolbar.
    missingId: {
      id = R.id.appbar;
      // findChildViewById searches the children of rootView and their subtrees, never rootView
      // itself, and returns null if no view has the id or rootView is not a ViewGroup.
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.big_frag_holder;
      ConstraintLayout bigFragHolder = ViewBindings.findChildViewById(rootView, id);
      if (bigFragHolder == null) {
        break missingId;
      }

      id = R.id.blur_view;
      ConstraintLayout blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      id = R.id.btn_done;
      ImageButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_download;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      ImageButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.container_preview;
      ConstraintLayout containerPreview = ViewBindings.findChildViewById(rootView, id);
      if (containerPreview == null) {
        break missingId;
      }

      id = R.id.file_frag_holder;
      ConstraintLayout fileFragHolder = ViewBindings.findChildViewById(rootView, id);
      if (fileFragHolder == null) {
        break missingId;
      }

      id = R.id.filename_edittext;
      EditText filenameEdittext = ViewBindings.findChildViewById(rootView, id);
      if (filenameEdittext == null) {
        break missingId;
      }

      id = R.id.glowing_loader;
      TheGlowingLoader glowingLoader = ViewBindings.findChildViewById(rootView, id);
      if (glowingLoader == null) {
        break missingId;
      }

      id = R.id.img_preview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.iv_circle;
      ImageView ivCircle = ViewBindings.findChildViewById(rootView, id);
      if (ivCircle == null) {
        break missingId;
      }

      id = R.id.main_hint;
      TextView mainHint = ViewBindings.findChildViewById(rootView, id);
      if (mainHint == null) {
        break missingId;
      }

      // main_layout is the root itself, which the child search would never return, so it is taken
      // by casting rootView instead of by a lookup; a root of any other type throws
      // ClassCastException here.
      ConstraintLayout mainLayout = (ConstraintLayout) rootView;

      id = R.id.main_scroll;
      ScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.main_search_bar;
      MaterialSearchBar mainSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (mainSearchBar == null) {
        break missingId;
      }

      id = R.id.num_progress;
      NumberProgressBar numProgress = ViewBindings.findChildViewById(rootView, id);
      if (numProgress == null) {
        break missingId;
      }

      id = R.id.preview_card;
      CardView previewCard = ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.preview_webview;
      WebView previewWebview = ViewBindings.findChildViewById(rootView, id);
      if (previewWebview == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups have succeeded; the root is passed twice, as
      // rootView and as mainLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, appbar, bigFragHolder, blurView,
          btnDone, btnDownload, btnPaste, containerPreview, fileFragHolder, filenameEdittext,
          glowingLoader, imgPreview, ivCircle, mainHint, mainLayout, mainScroll, mainSearchBar,
          numProgress, previewCard, previewWebview, toolbar);
    }
    // getResourceName gives the full form, e.g. "com.evrobex.soundloadercolor:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so a layout that lacks a required id fails at bind time
    // rather than at the first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
