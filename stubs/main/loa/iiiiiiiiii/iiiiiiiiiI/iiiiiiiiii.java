/*
 * Stand-in for the obfuscated class that MainActivity.onCreate calls: it does nothing.
 */
package loa.iiiiiiiiii.iiiiiiiiiI;

import android.content.Context;

public class iiiiiiiiii {
  public static void iiiiiiiiii(Context context) {}
}
