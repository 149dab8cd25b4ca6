// Stand-in for the Croller library, which no registry serves: a round dial View, written from its
// callers (customListAdapter's dimmer rows in layout cuslistdimmer). It draws a grey track, the
// progress arc clockwise from 12 o'clock, an indicator line at the progress angle and the label in
// the middle; touching it turns the angle of the finger into a progress from 0 to 100 and reports
// it to the OnCrollerChangeListener.
package com.sdsmdg.harjot.crollerTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class Croller extends View {

    /** The dimmer level the callers send runs from 0 to 100. */
    private static final int MAX = 100;
    private static final int DEFAULT_SIZE_DP = 100;

    private int progress = 0;
    private String label = "";
    private boolean isContinuous = false;
    private float progressPrimaryStrokeWidth;
    private float indicatorWidth;
    private int progressPrimaryColor = Color.parseColor("#FFFF7F27");
    private int indicatorColor = Color.parseColor("#FFFF7F27");
    private OnCrollerChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public Croller(Context context) {
        this(context, null);
    }

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        progressPrimaryStrokeWidth = 10 * density;
        indicatorWidth = 2 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(14 * density);
        setClickable(true);
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    /**
     * When continuous, the listener hears every move of the finger; otherwise the progress is
     * only taken where the finger goes down and where it is lifted.
     */
    public void setIsContinuous(boolean isContinuous) {
        this.isContinuous = isContinuous;
    }

    public void setProgressPrimaryStrokeWidth(float width) {
        this.progressPrimaryStrokeWidth = width;
        invalidate();
    }

    /** Width of the indicator line; 0 hides it. */
    public void setIndicatorWidth(float width) {
        this.indicatorWidth = width;
        invalidate();
    }

    public void setProgressPrimaryColor(int color) {
        this.progressPrimaryColor = color;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        invalidate();
    }

    /** Sets the progress (kept within 0..100) without calling the listener. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnCrollerChangeListener(OnCrollerChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = Math.max(progressPrimaryStrokeWidth, 1f);
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - stroke / 2f;
        if (radius <= 0) {
            return;
        }
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        trackPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        float sweep = 360f * progress / MAX;
        if (sweep > 0) {
            progressPaint.setStrokeWidth(stroke);
            progressPaint.setColor(progressPrimaryColor);
            canvas.drawArc(arcRect, -90f, sweep, false, progressPaint);
        }

        if (indicatorWidth > 0) {
            double angle = Math.toRadians(sweep - 90f);
            float inner = radius * 0.45f;
            float outer = radius - stroke;
            indicatorPaint.setStrokeWidth(indicatorWidth);
            indicatorPaint.setColor(indicatorColor);
            canvas.drawLine(cx + (float) (inner * Math.cos(angle)), cy + (float) (inner * Math.sin(angle)),
                    cx + (float) (outer * Math.cos(angle)), cy + (float) (outer * Math.sin(angle)),
                    indicatorPaint);
        }

        if (label.length() > 0) {
            canvas.drawText(label, cx, cy - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The dial sits in a list row: keep the list from taking the drag as a scroll.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moverA(event.getX(), event.getY(), false);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (isContinuous) {
                    moverA(event.getX(), event.getY(), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                moverA(event.getX(), event.getY(), true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Turns the finger's angle (clockwise from 12 o'clock) into a progress. While dragging, the
     * dial does not jump across 12 o'clock: from near the top it stays at 0 or at the maximum.
     */
    private void moverA(float x, float y, boolean arrastrando) {
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (angle < 0) {
            angle += 360;
        }
        int nuevo = (int) Math.round(angle / 360.0 * MAX);
        if (arrastrando) {
            if (progress > MAX * 3 / 4 && nuevo < MAX / 4) {
                nuevo = MAX;
            } else if (progress < MAX / 4 && nuevo > MAX * 3 / 4) {
                nuevo = 0;
            }
        }
        nuevo = Math.max(0, Math.min(MAX, nuevo));
        if (nuevo != progress) {
            progress = nuevo;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        }
    }
}
