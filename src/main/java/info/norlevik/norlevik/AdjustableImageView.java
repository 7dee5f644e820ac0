/*
 * Measures an image view so that, when adjust-view-bounds is on and exactly one dimension is
 * fixed, the other dimension follows the drawable's intrinsic aspect ratio. setAdjustViewBounds
 * mirrors the flag into adjustToBounds for onMeasure. When there is no drawable, the flag is off,
 * or both or neither dimensions are exact, onMeasure falls back to the platform measurement. The
 * computed dimension is capped at the offered size unless some ancestor delays child pressed
 * state, as scrolling containers do.
 */
package info.norlevik.norlevik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that, when adjusting view bounds, keeps the aspect ratio of its drawable:
 * with a fixed height it adjusts its width, with a fixed width it adjusts its height.
 */
public class AdjustableImageView extends AppCompatImageView {
    /**
     * Written only by setAdjustViewBounds and read in onMeasure.
     */
    public boolean adjustToBounds;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustToBounds) {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();

            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                // Fixed Height & Adjustable Width
                int width = maxHeight * w / h;
                ViewParent p = getParent();
                boolean parentAdjustsWidth = false;
                // Walks every ViewGroup ancestor and stops at the first one that delays child
                // pressed state.
                while ((p != null) && (p instanceof ViewGroup)) {
                    if (((ViewGroup) p).shouldDelayChildPressedState()) {
                        parentAdjustsWidth = true;
                        break;
                    }
                    p = p.getParent();
                }

                if (parentAdjustsWidth) {
                    setMeasuredDimension(width, maxHeight);
                } else {
                    // We don't want to out do our parent..
                    width = Math.min(width, maxWidth);
                    int height = maxHeight;
                    setMeasuredDimension(width, height);
                }
            } else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                // Fixed Width & Adjustable Height
                int height = maxWidth * h / w;
                ViewParent p = getParent();
                boolean parentAdjustsHeight = false;
                while ((p != null) && (p instanceof ViewGroup)) {
                    if (((ViewGroup) p).shouldDelayChildPressedState()) {
                        parentAdjustsHeight = true;
                        break;
                    }
                    p = p.getParent();
                }

                if (parentAdjustsHeight) {
                    setMeasuredDimension(maxWidth, height);
                } else {
                    // We don't want to out do our parent..
                    int width = maxWidth;
                    height = Math.min(height, maxHeight);
                    setMeasuredDimension(width, height);
                }
            } else {
                // Reached when both dimensions are exact or neither is.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Stored before calling the superclass, so any layout pass that the superclass call
        // triggers sees the new flag.
        this.adjustToBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }
}
