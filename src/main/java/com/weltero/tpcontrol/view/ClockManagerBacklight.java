/*
 * Draws a blue anti-aliased circle whose radius is 5 scaled by the smaller of the two screen fit
 * coefficients.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.weltero.tpcontrol.AppContext;

public class ClockManagerBacklight extends View {
    private int radius = 5;

    public ClockManagerBacklight(Context context) {
        super(context);

        final float xCoefficient = AppContext.getInstance().getScaleToFitCoefficientX();
        final float yCoefficient = AppContext.getInstance().getScaleToFitCoefficientY();

        // The compound assignment truncates to int, e.g. coefficients 1.5 and 2.0 give 5 * 1.5 =
        // 7.5, stored as 7.
        if (xCoefficient == yCoefficient) {
            radius *= xCoefficient;
        } else {
            if (xCoefficient < yCoefficient) {
                radius *= xCoefficient;
            } else {
                if (yCoefficient < xCoefficient) {
                    radius *= yCoefficient;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        paint.setARGB(1, 0, 0, 2);
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        // Centred at (radius, radius), the circle touches the view's top and left edges and fits a
        // square twice the radius wide.
        canvas.drawCircle(radius, radius, radius, paint);
    }

    public int getRadius() {
        return radius;
    }
}
