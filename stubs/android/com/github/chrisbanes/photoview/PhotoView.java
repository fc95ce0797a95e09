package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which is published on JitPack only and is not
 * served here: an ImageView that zooms with a pinch, between 1x and 4x.
 */
public class PhotoView extends AppCompatImageView {
    private final ScaleGestureDetector detector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    float scale = Math.max(1f, Math.min(4f, getScaleX() * d.getScaleFactor()));
                    setScaleX(scale);
                    setScaleY(scale);
                    return true;
                }
            });

    public PhotoView(Context context) { super(context); }
    public PhotoView(Context context, AttributeSet attrs) { super(context, attrs); }
    public PhotoView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }
}
