/*
 * Draws rings that spread out from the center of the view and fade as they grow, with sound levels
 * setting how far they reach. addCircle queues a ring at minRadius with a target radius scaled by
 * the level. Each onDraw moves every ring out by 4 px, drops rings that reach their target, and
 * paints the rest, and drawCurrentState schedules the next frame 20 ms later. onMeasure sets the
 * center and maxRadius, and setImage sets minRadius, which must be nonzero before addCircle does
 * anything. playAnimation and stopAnimation only flip the flags that onDraw reads.
 */
package ru.yandex.speechkit.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class CirclesAnimationView extends ImageView {
    public static final int CIRCLES_PADDING = 10;
    private static final float ANIMATION_STEP = 4.f;//pixels
    public static final int CIRCLE_STROKE_WIDTH_DP = 2;
    public static final int MAX_CIRCLES = 6;
    private static final long ANIMATION_DELAY = 20;
    public static final int FAST_DELTA_DIVIDER = 6;
    public static final int SLOW_DELTA_DIVIDER = 5;
    private float maxRadius;
    private boolean isPlaying = false;
    private boolean startPlaying = false;
    /**
     * Parallel to currentRadiuses: index i in both lists is the same ring, so every add and remove
     * must touch both lists at the same index.
     */
    private ArrayList<Float> maxRadiuses = new ArrayList<Float>();
    private ArrayList<Float> currentRadiuses = new ArrayList<Float>();
    private float minRadius;
    private final Paint circlePaint = new Paint();
    private float average = 0;
    private final int redStartColor;
    private final int greenStartColor;
    private final int blueStartColor;
    private long centerX;
    private long centerY;


    public CirclesAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ResourceRegistry R = ResourceRegistry.getInstance();
        int startColor = this.getResources().getColor(R.getId("color", "bro_common_omnibox_speech_circles"));
        this.redStartColor = Color.red(startColor);
        this.greenStartColor = Color.green(startColor);
        this.blueStartColor = Color.blue(startColor);
        circlePaint.setStrokeWidth(convertToPixels(this.getContext(), CIRCLE_STROKE_WIDTH_DP));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a 200x150 view the center is (100, 75) and maxRadius is 75, half the shorter side,
        // so rings stay inside the view.
        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;
        maxRadius = centerX < centerY ? centerX : centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first frame after playAnimation only switches into the playing state and asks for a
        // redraw, so no rings are drawn on that frame.
        if (startPlaying) {
            startPlaying = false;
            isPlaying = true;
            postInvalidate();
        } else if (isPlaying) {
            for (int i = 0; i < currentRadiuses.size(); i++) {
                float newRadius = currentRadiuses.get(i) + ANIMATION_STEP;
                if (newRadius >= maxRadiuses.get(i)) {
                    currentRadiuses.remove(i);
                    maxRadiuses.remove(i);
                    // Removing shifts the later rings down by one, so the index steps back to
                    // avoid skipping the ring that moved into slot i.
                    i--;
                } else {
                    currentRadiuses.set(i, newRadius);
                }
            }

            // Runs only while playing; once stopAnimation clears the flags, no further frame is
            // scheduled and the loop ends.
            drawCurrentState(canvas);
        }
    }

    private void drawCurrentState(Canvas canvas) {
        for (int i = 0; i < currentRadiuses.size(); i++) {
            Float currentRadius = currentRadiuses.get(i);
            Float currentMaxRadius = maxRadiuses.get(i);
            // The ratio is 1 at minRadius and 0 at the target. With min 50, target 90 and current
            // 70, it is 20/40 = 0.5, which gives alpha 127. A target within 4 px of minRadius is
            // removed on its first step and is never drawn.
            float opacityRatio = (currentMaxRadius - currentRadius) / (currentMaxRadius - minRadius);
            int curColor = Color.argb((int) (255 * opacityRatio), this.redStartColor, this.greenStartColor, blueStartColor);
            circlePaint.setColor(curColor);
            canvas.drawCircle(this.centerX, this.centerY, currentRadius, circlePaint);
        }
        postInvalidateDelayed(ANIMATION_DELAY);
    }

    public void playAnimation() {
        startPlaying = true;
        postInvalidate();
    }

    public void stopAnimation() {
        // The ring lists are kept, so a later playAnimation resumes with the rings that were
        // already queued.
        startPlaying = false;
        isPlaying = false;
    }

    public void addCircle(float scale) {
        // minRadius stays 0 until the runnable posted by setImage has run, so levels that arrive
        // earlier are ignored.
        if (minRadius != 0) {
            if(scale == 0.0f){
                average = 0;
            } else {
                // The running average uses the raw level, while the comparison below uses the
                // boosted one. For example, 0.3 becomes 0.8, and 0.7 is capped at 1.0. A level of
                // exactly 0 resets the average.
                average = (average + scale) / 2;
                scale = scale + 0.5f;
                if ( scale > 1.0f){
                    scale = 1.0f;
                }
            }

            float cRadius;
            // With min 50, max 90 and scale 0.8, the target is 50 + 40 * 0.8 = 82.
            cRadius = minRadius + (maxRadius - minRadius) * scale;

            // When minRadius is larger than maxRadius, the interpolation can land above maxRadius,
            // so the target is capped there.
            if (cRadius > maxRadius) {
                cRadius = maxRadius;
            }
            float minDelta;
            // A level above the running average needs a smaller gap before a new ring may start.
            // For a range of 40 that gap is about 6.7 px instead of 8 px, so loud input spawns
            // rings closer together.
            if(scale > average){
                minDelta = (maxRadius-minRadius) / FAST_DELTA_DIVIDER;
            } else {
                minDelta = (maxRadius-minRadius) / SLOW_DELTA_DIVIDER;
            }
            float lastRadius = currentRadiuses.isEmpty() ? minRadius : currentRadiuses.get(currentRadiuses.size() - 1) ;
            float delta = lastRadius - minRadius;
            // A new ring starts only when there are none, or when the newest ring has moved at
            // least minDelta out from minRadius, which keeps the rings spaced.
            if (currentRadiuses.isEmpty() || !(delta < minDelta)) {
                currentRadiuses.add(minRadius);
                maxRadiuses.add(cRadius);
                // Once the count goes over 6, the oldest ring at index 0 is dropped from both
                // lists.
                if (currentRadiuses.size() > MAX_CIRCLES) {
                    currentRadiuses.remove(0);
                    maxRadiuses.remove(0);
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the display density, so 2 dp at density 2.0 gives 4 px.
     */
    private float convertToPixels(Context context, int circleStrokeWidthDp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                circleStrokeWidthDp,
                r.getDisplayMetrics()
        );
    }

    /**
     * The work is posted so that it runs after the given view has been measured. minRadius is the
     * distance from its center to a corner, with each half-size grown by 10. A 60x40 view gives rx
     * 40, ry 30 and a radius of 50.
     */
    public void setImage(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                long rx = view.getMeasuredWidth() / 2 + CIRCLES_PADDING;
                long ry = view.getMeasuredHeight() / 2 + CIRCLES_PADDING;
                minRadius = (long) Math.sqrt(rx * rx + ry * ry);
            }
        });
    }
}
