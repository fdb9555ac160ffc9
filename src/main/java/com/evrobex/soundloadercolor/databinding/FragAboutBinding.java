/*
 * Binds the about-screen fragment layout to typed view fields. inflate builds frag_about and
 * attaches it only when asked, and bind finds eight required children by id in field order,
 * throwing with the full resource name of the first one missing. The ConstraintLayout root is
 * returned by getRoot.
 */
package com.evrobex.soundloadercolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrobex.soundloadercolor.R;

/**
 * All views are final and set only by the private constructor, so instances come solely from bind
 * or from the inflate methods that call it.
 */
public final class FragAboutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appNameTv;

  @NonNull
  public final TextView contactTv;

  @NonNull
  public final TextView copyrightTv;

  @NonNull
  public final TextView emailTv;

  @NonNull
  public final ImageButton exit;

  @NonNull
  public final ImageView logoAbout;

  @NonNull
  public final TextView thanksTv;

  @NonNull
  public final TextView versionAboutTv;

  /**
   * The argument order must match the call in bind, since several parameters share the TextView
   * type and a swap would still compile.
   */
  private FragAboutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appNameTv,
      @NonNull TextView contactTv, @NonNull TextView copyrightTv, @NonNull TextView emailTv,
      @NonNull ImageButton exit, @NonNull ImageView logoAbout, @NonNull TextView thanksTv,
      @NonNull TextView versionAboutTv) {
    this.rootView = rootView;
    this.appNameTv = appNameTv;
    this.contactTv = contactTv;
    this.copyrightTv = copyrightTv;
    this.emailTv = emailTv;
    this.exit = exit;
    this.logoAbout = logoAbout;
    this.thanksTv = thanksTv;
    this.versionAboutTv = versionAboutTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent gives the root no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the fragment root itself, which is what
    // bind expects; when attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.frag_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The id variable always holds the lookup in progress, so breaking out on the first null
    // leaves the failing id for the message; only a full pass reaches the return.
    missingId: {
      id = R.id.app_name_tv;
      TextView appNameTv = ViewBindings.findChildViewById(rootView, id);
      if (appNameTv == null) {
        break missingId;
      }

      id = R.id.contact_tv;
      TextView contactTv = ViewBindings.findChildViewById(rootView, id);
      if (contactTv == null) {
        break missingId;
      }

      id = R.id.copyright_tv;
      TextView copyrightTv = ViewBindings.findChildViewById(rootView, id);
      if (copyrightTv == null) {
        break missingId;
      }

      id = R.id.email_tv;
      TextView emailTv = ViewBindings.findChildViewById(rootView, id);
      if (emailTv == null) {
        break missingId;
      }

      id = R.id.exit;
      ImageButton exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.logo_about;
      ImageView logoAbout = ViewBindings.findChildViewById(rootView, id);
      if (logoAbout == null) {
        break missingId;
      }

      id = R.id.thanks_tv;
      TextView thanksTv = ViewBindings.findChildViewById(rootView, id);
      if (thanksTv == null) {
        break missingId;
      }

      id = R.id.version_about_tv;
      TextView versionAboutTv = ViewBindings.findChildViewById(rootView, id);
      if (versionAboutTv == null) {
        break missingId;
      }

      // Casts the root; an inflated root that is not a ConstraintLayout throws ClassCastException
      // instead of the missing-view error.
      return new FragAboutBinding((ConstraintLayout) rootView, appNameTv, contactTv, copyrightTv,
          emailTv, exit, logoAbout, thanksTv, versionAboutTv);
    }
    // The full resource name reads like "com.evrobex.soundloadercolor:id/exit".
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a mismatch between the layout and this binding at bind time, with the resource name,
    // rather than as a null field found later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
