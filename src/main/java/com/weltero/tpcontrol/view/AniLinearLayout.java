/*
 * Exposes the layout's vertical translation as a fraction of its own height through a getter and
 * setter pair, so callers can move it by whole heights instead of pixels.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AniLinearLayout
        extends LinearLayout {
  public AniLinearLayout(Context context) {
    super(context);
  }

  public AniLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AniLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public float getYFraction() {
    int height = getHeight();
    float translationY = getTranslationY();
    // An unmeasured view has height 0, so 10000 is used to avoid dividing by zero; translationY
    // 5000 then reads as 0.5.
    if (height == 0) height = 10000;
    return translationY / height;
  }

  public void setYFraction(float yFraction) {
    int height = getHeight();
    if (height == 0) height = 10000;
    // With height 200 and yFraction -1 the layout shifts up by 200 pixels.
    setTranslationY(height * yFraction);
    invalidate();
    requestLayout();
  }
}
