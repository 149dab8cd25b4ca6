// Stand-in for the ProgressView library (com.progress.progressview), which no registry serves: a
// horizontal bar View written from its caller, energia. setProgress takes the filled fraction
// (0 to 1); applyGradient gives the colours the bar runs through from its left end to its right
// end, so the tip of a fuller bar shows the later colours.
package com.progress.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private static final int DEFAULT_HEIGHT_DP = 16;

    private float progress = 0f;
    private int[] gradient = null;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        barPaint.setColor(Color.GREEN);
    }

    /** Colours of the bar from left to right; one colour paints it plain. */
    public void applyGradient(int[] colors) {
        gradient = colors == null ? null : colors.clone();
        updateShader();
        invalidate();
    }

    /** Filled fraction of the bar, kept within 0..1. */
    public void setProgress(float progress) {
        if (Float.isNaN(progress)) {
            progress = 0f;
        }
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        int w = getSuggestedMinimumWidth();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    private void updateShader() {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        if (gradient == null || gradient.length == 0) {
            barPaint.setShader(null);
            barPaint.setColor(Color.GREEN);
        } else if (gradient.length == 1 || right <= left) {
            barPaint.setShader(null);
            barPaint.setColor(gradient[0]);
        } else {
            barPaint.setShader(new LinearGradient(left, 0, right, 0, gradient, null, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        if (progress > 0f) {
            rect.set(left, top, left + (right - left) * progress, bottom);
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
    }
}
