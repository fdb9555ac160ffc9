/*
 * Binds the share screen layout to typed view fields. inflate builds activity_share and passes it
 * to bind, which finds six required children by id in order and throws, naming the first one
 * missing. numProgress here is the second bar that DownloadService can fill with chunk progress.
 */
package com.evrobex.soundloadercolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.evrobex.soundloadercolor.R;
import com.varunest.loader.TheGlowingLoader;

/**
 * The root has no public field of its own and can be reached only through getRoot.
 */
public final class ActivityShareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TheGlowingLoader glowingLoader;

  @NonNull
  public final ImageView iconApp;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final NumberProgressBar numProgress;

  @NonNull
  public final CardView previewCard;

  @NonNull
  public final WebView shareWebview;

  private ActivityShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TheGlowingLoader glowingLoader, @NonNull ImageView iconApp,
      @NonNull ImageView imgPreview, @NonNull NumberProgressBar numProgress,
      @NonNull CardView previewCard, @NonNull WebView shareWebview) {
    this.rootView = rootView;
    this.glowingLoader = glowingLoader;
    this.iconApp = iconApp;
    this.imgPreview = imgPreview;
    this.numProgress = numProgress;
    this.previewCard = previewCard;
    this.shareWebview = shareWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent means no container layout parameters and no attachment.
   */
  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed, so the inflater returns the layout root and not the parent;
    // attachment, if asked for, is done next and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each id is recorded before its lookup, so the first null breaks out and the throw names that
    // id; the return inside the block runs only after all six lookups succeed.
    missingId: {
      id = R.id.glowing_loader;
      TheGlowingLoader glowingLoader = ViewBindings.findChildViewById(rootView, id);
      if (glowingLoader == null) {
        break missingId;
      }

      id = R.id.icon_app;
      ImageView iconApp = ViewBindings.findChildViewById(rootView, id);
      if (iconApp == null) {
        break missingId;
      }

      id = R.id.img_preview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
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

      id = R.id.share_webview;
      WebView shareWebview = ViewBindings.findChildViewById(rootView, id);
      if (shareWebview == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException if the inflated root is not a ConstraintLayout.
      return new ActivityShareBinding((ConstraintLayout) rootView, glowingLoader, iconApp,
          imgPreview, numProgress, previewCard, shareWebview);
    }
    // The full resource name reads like "com.evrobex.soundloadercolor:id/share_webview".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view therefore fails at bind time with its resource name, instead of showing up
    // later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
