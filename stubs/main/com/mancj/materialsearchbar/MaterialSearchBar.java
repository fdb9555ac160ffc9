/*
 * Stand-in for MaterialSearchBar, which no registry here serves: a plain view holding an editable
 * text, whose watchers see every change of it, a set text included.
 */
package com.mancj.materialsearchbar;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchBar extends FrameLayout {
  private final EditText searchEdit;

  public MaterialSearchBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    searchEdit = new EditText(context, attrs);
    searchEdit.setId(NO_ID);
    searchEdit.setSingleLine(true);
    addView(searchEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public void addTextChangeListener(TextWatcher textWatcher) {
    searchEdit.addTextChangedListener(textWatcher);
  }

  public void setText(String text) {
    searchEdit.setText(text);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    searchEdit.setEnabled(enabled);
  }
}
