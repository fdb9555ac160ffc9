/*
 * Holds typed references to the views of the frag_file layout: an image and two text views under a
 * ConstraintLayout root. The inflate overloads create the layout and hand the root to bind. bind
 * looks up each child by id and builds the binding only when all three are found.
 */
package com.evrobex.soundloadercolor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrobex.soundloadercolor.R;

public final class FragFileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemFileImage;

  @NonNull
  public final TextView itemFileName;

  @NonNull
  public final TextView itemFileSubtitle;

  private FragFileBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemFileImage,
      @NonNull TextView itemFileName, @NonNull TextView itemFileSubtitle) {
    this.rootView = rootView;
    this.itemFileImage = itemFileImage;
    this.itemFileName = itemFileName;
    this.itemFileSubtitle = itemFileSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the root is not added twice; when attachToParent is set, the
    // root is added to the parent explicitly on the next line.
    View root = inflater.inflate(R.layout.frag_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path; id keeps the id of
    // the view that was not found, so the message names it.
    missingId: {
      id = R.id.item_file_image;
      ImageView itemFileImage = ViewBindings.findChildViewById(rootView, id);
      if (itemFileImage == null) {
        break missingId;
      }

      id = R.id.item_file_name;
      TextView itemFileName = ViewBindings.findChildViewById(rootView, id);
      if (itemFileName == null) {
        break missingId;
      }

      id = R.id.item_file_subtitle;
      TextView itemFileSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemFileSubtitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so a layout whose root is another view type fails
      // here with ClassCastException.
      return new FragFileBinding((ConstraintLayout) rootView, itemFileImage, itemFileName,
          itemFileSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
