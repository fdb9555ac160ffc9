/*
 * Stand-in for TheGlowingLoader, which no registry here serves: a plain view in the loader's place.
 */
package com.varunest.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TheGlowingLoader extends View {
  public TheGlowingLoader(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
