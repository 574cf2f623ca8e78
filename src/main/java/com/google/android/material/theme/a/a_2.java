/*
 * Wraps a view's context in a theme overlay read from its attributes. Method b resolves the
 * overlay id using the default style attribute and resource. Method c wraps the context in d_2
 * with that overlay, then reapplies the view's own android:theme (or the second theme attribute)
 * on top so it wins. If no overlay is found, or the context already carries it, the context is
 * returned unchanged.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.n.d_2;

import c.e.a.b.b_2;

public class a_2 {
  
  /**
   * Index order matters: a() reads android:theme at 0 and the second attribute at 1.
   */
  private static final int[] a = new int[] {android.R.attr.theme, b_2.D};
  
  private static final int[] b = new int[] {b_2.r};
  
  // Returns android:theme if set, otherwise the second theme attribute.
  private static int a(Context paramContext, AttributeSet paramAttributeSet) {
    TypedArray typedArray = paramContext.obtainStyledAttributes(paramAttributeSet, a);
    int i = typedArray.getResourceId(0, 0);
    int j = typedArray.getResourceId(1, 0);
    typedArray.recycle();
    if (i != 0)
      j = i; 
    return j;
  }
  
  /**
   * Returns 0 when the attribute resolves to nothing through the attribute set, paramInt1 or
   * paramInt2.
   */
  private static int b(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2) {
    TypedArray typedArray = paramContext.obtainStyledAttributes(paramAttributeSet, b, paramInt1, paramInt2);
    paramInt1 = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return paramInt1;
  }
  
  // Wraps the context in the overlay theme unless it already carries that theme.
  public static Context c(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2) {
    paramInt1 = b(paramContext, paramAttributeSet, paramInt1, paramInt2);
    boolean bool;
    // bool is true only for a d_2 context whose c() already equals the resolved overlay, which
    // stops the same overlay being wrapped twice.
    if (!(paramContext instanceof d_2) || ((d_2)paramContext).c() != paramInt1) {
      bool = false;
    } else {
      bool = true;
    } 
    if (paramInt1 != 0 && !bool) {
      Context themedContext = new d_2(paramContext, paramInt1);
      paramInt1 = a(paramContext, paramAttributeSet);
      // applyStyle with force=true lets the view's own theme override values set by the overlay.
      if (paramInt1 != 0)
        themedContext.getTheme().applyStyle(paramInt1, true); 
      return themedContext;
    } 
    return paramContext;
  }
}
