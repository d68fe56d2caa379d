/*
 * Draws a text layer's text with an outline and a shadow, either straight through the TextView
 * layout or bent along a circle. The setters store the effect values, recompute the padding so the
 * effects fit, and redraw. onMeasure lets TextView measure first and, when the text is curved,
 * replaces the size with the arc's bounds. onDraw runs measureArc again and places the circle's
 * centre by the gravity. Straight text is drawn with the TextView's own paint and curved text with
 * the copy in arcPaint; between the two passes the style, colour and shadow of that paint are
 * changed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The text of a text layer. It is drawn in two passes: first the outline (the glyphs filled and
 * stroked in the outline colour, carrying the outer shadow), then the glyphs filled in the text
 * colour on top, so the outline shows around the letters. Outline width and shadow are in dp, like
 * the layer's text size, and the view pads itself so they are not clipped.
 * <p>
 * A curving angle other than 0 (-360..360) draws the text as one line along a circular arc that
 * spans that many degrees: positive bows upwards, negative bows downwards. The view is then measured
 * to the bounds of the arc.
 */
public class CurvedTextView extends TextView {

    /**
     * In dp; with width 0 and a transparent colour nothing shows, though the outline pass still
     * draws.
     */
    private float outlineWidth = 0f;
    private int outlineColor = Color.TRANSPARENT;

    private boolean hasShadow = false;
    /**
     * clearOuterShadow keeps these values; hasShadow alone decides whether they are used.
     */
    private int shadowRadius, shadowDx, shadowDy, shadowColor;

    private int curvingAngle = 0;

    /**
     * Copied from the view's paint on every measureArc, so curved drawing never changes
     * getPaint().
     */
    private final TextPaint arcPaint = new TextPaint();
    private final Path arcPath = new Path();
    /** Bounds of the arc band around the circle's centre, found by measureArc. */
    private final RectF arcBounds = new RectF();
    /**
     * The one-line text and the radius from the last measureArc, which drawCurved reads.
     */
    private String arcText = "";
    private float arcRadius;

    /** The layer's settings reach this view through the setters the layer calls on it. */
    public CurvedTextView(Context context, TextLayer layer) {
        super(context);
    }

    private float dp(float value) {
        // Converts dp to pixels by the display density: 2dp on a density-3 screen gives 6px.
        return value * getResources().getDisplayMetrics().density;
    }

    /** Outline stroke of width dp (drawn outside the glyphs) in the given colour. */
    public void setOutline(float width, int color) {
        // Skips the padding update and the redraw when nothing has changed.
        if (width != outlineWidth || color != outlineColor) {
            outlineWidth = width;
            outlineColor = color;
            updateEffectPadding();
            invalidate();
        }
    }

    /** Shadow of the outline pass: blur radius and offsets in dp. */
    public void setOuterShadow(int radius, int dx, int dy, int color) {
        // Always redraws, even when the values are the same, and switches the shadow on.
        hasShadow = true;
        shadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;
        updateEffectPadding();
        invalidate();
    }

    public void clearOuterShadow() {
        if (hasShadow) {
            hasShadow = false;
            updateEffectPadding();
            invalidate();
        }
    }

    /** Letter spacing in ems; applied by the platform from API 21 on, ignored before. */
    @Override
    public void setLetterSpacing(float letterSpacing) {
        // Below API 21 the call is dropped, so the text is drawn without extra spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setLetterSpacing(letterSpacing);
        }
    }

    public void setCurvingAngle(int angle) {
        // Clamped to -360..360, so 400 becomes 360 and the arc never spans more than one full
        // circle.
        angle = Math.max(-360, Math.min(360, angle));
        if (angle != curvingAngle) {
            curvingAngle = angle;
            // requestLayout, because the arc changes the measured size and not just the drawing.
            requestLayout();
            invalidate();
        }
    }

    /** Pads the view on every side by how far the outline and the shadow reach past the glyphs. */
    private void updateEffectPadding() {
        float reach = outlineWidth;
        if (hasShadow) {
            // The shadow reaches its blur radius plus its larger offset: radius 4, dx 3 and dy -5
            // give 4 + 5 = 9dp. The larger of that and the outline width pads every side alike.
            reach = Math.max(reach, shadowRadius + Math.max(Math.abs(shadowDx), Math.abs(shadowDy)));
        }
        int pad = (int) Math.ceil(dp(reach));
        // setPadding is only called on a change, because each call requests a new layout.
        if (pad != getPaddingLeft() || pad != getPaddingTop() || pad != getPaddingRight() || pad != getPaddingBottom()) {
            setPadding(pad, pad, pad, pad);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // TextView measures first so its layout exists; straight text keeps that size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (curvingAngle != 0) {
            measureArc();
            // The arc band's size plus the effect padding, then limited by the parent's spec.
            int w = (int) Math.ceil(arcBounds.width()) + getPaddingLeft() + getPaddingRight();
            int h = (int) Math.ceil(arcBounds.height()) + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
        }
    }

    /**
     * Sets up the arc for the current text: its one-line text, the radius at which the text's width
     * spans the curving angle, and the bounds of the band from descent to ascent around it.
     */
    private void measureArc() {
        arcPaint.set(getPaint());
        arcPaint.setStyle(Paint.Style.FILL);
        // Newlines become spaces because drawTextOnPath draws a single line.
        arcText = getText().toString().replace('\n', ' ');
        // At least 1, so an empty text does not give a zero radius.
        float textWidth = Math.max(1f, arcPaint.measureText(arcText));
        double sweep = Math.toRadians(Math.abs(curvingAngle));
        // Chosen so the arc's length equals the text width: 300px of text at 90 degrees gives a
        // radius of 300 / (π/2) ≈ 191px.
        arcRadius = (float) (textWidth / sweep);

        Paint.FontMetrics fm = arcPaint.getFontMetrics();
        // Upwards (positive) the glyph tops point outwards; downwards they point to the centre.
        float outer = curvingAngle > 0 ? arcRadius - fm.ascent : arcRadius + fm.descent;
        // FontMetrics ascent is negative, so for an upward arc radius − ascent lies outside the
        // baseline circle and radius − descent lies inside it. The inner radius is clamped at 0
        // for a small circle.
        float inner = Math.max(0f, curvingAngle > 0 ? arcRadius - fm.descent : arcRadius + fm.ascent);

        // Sorted into from and to so the quarter-turn loop can count upwards. For -90 the arc
        // starts at 135 and sweeps back to 45, so from is 45 and to is 135.
        float start = arcStartAngle();
        float end = start + arcSweepAngle();
        float from = Math.min(start, end);
        float to = Math.max(start, end);
        // Cleared on every run so bounds from an earlier text or angle do not remain.
        arcBounds.setEmpty();
        boolean first = true;
        float[] ends = {from, to};
        // The band's four corner points: both radii at both ends of the arc.
        for (float a : ends) {
            for (float r : new float[]{outer, inner}) {
                first = addPoint(a, r, first);
            }
        }
        // The outer edge reaches furthest at every quarter turn inside the arc.
        for (int quarter = (int) Math.ceil(from / 90f) * 90; quarter <= to; quarter += 90) {
            // For 90 degrees upwards the arc runs from -135 to -45, so the only quarter turn
            // inside it is -90, the top, which sets the band's top edge.
            first = addPoint(quarter, outer, first);
        }
    }

    /**
     * Adds the point at this angle and radius, measured from the circle's centre, to arcBounds.
     * The first point starts the rectangle and later points grow it. It always returns false, so
     * the caller's flag clears after one point.
     */
    private boolean addPoint(float angleDegrees, float radius, boolean first) {
        double a = Math.toRadians(angleDegrees);
        float x = (float) (radius * Math.cos(a));
        float y = (float) (radius * Math.sin(a));
        if (first) {
            arcBounds.set(x, y, x, y);
        } else {
            arcBounds.union(x, y);
        }
        return false;
    }

    /** Start of the arc in degrees (0 = right, clockwise), centred on the top or the bottom. */
    private float arcStartAngle() {
        // Centres the arc on the top (-90) or the bottom (90). An angle of 60 gives -120, spanning
        // -120 to -60 over the top; -60 gives 120, spanning from 120 back to 60 under the bottom.
        return curvingAngle > 0 ? -90f - curvingAngle / 2f : 90f - curvingAngle / 2f;
    }

    /** Clockwise over the top when bowed upwards, anticlockwise under the bottom when downwards. */
    private float arcSweepAngle() {
        // A negative sweep makes Path.addArc run anticlockwise, from lower left to lower right, so
        // text under the bottom still reads left to right.
        return curvingAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (curvingAngle != 0) {
            drawCurved(canvas);
            return;
        }
        Layout layout = getLayout();
        // There is no layout before the first measure, so the TextView draws itself.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        // The origin TextView uses for its layout: the compound padding on the left, and the
        // vertical gravity offset below the top padding.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + verticalOffset(layout.getHeight()));
        TextPaint paint = getPaint();
        // The outline pass draws first and the fill pass over it; both draw the same layout with
        // the same paint, which is changed between the two calls.
        drawOutlinePass(paint);
        layout.draw(canvas);
        drawFillPass(paint);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Where the text block starts below the top padding, by the vertical gravity. */
    private int verticalOffset(int textHeight) {
        int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        // A text at least as tall as its box starts at the top.
        if (textHeight >= box) {
            return 0;
        }
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                return box - textHeight;
            case Gravity.TOP:
                return 0;
            default:
                // Centred for CENTER_VERTICAL and when there is no vertical gravity: a box of 100
                // and a text of 40 give 30.
                return (box - textHeight) / 2;
        }
    }

    private void drawOutlinePass(Paint paint) {
        paint.setColor(outlineColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The fill covers the inner half of the stroke, so the stroke is twice the visible width.
        paint.setStrokeWidth(2f * dp(outlineWidth));
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (hasShadow) {
            // A radius of 0 removes the shadow layer, so the radius is at least 0.01 to keep the
            // offset shadow visible.
            paint.setShadowLayer(Math.max(0.01f, dp(shadowRadius)), dp(shadowDx), dp(shadowDy), shadowColor);
        }
    }

    private void drawFillPass(Paint paint) {
        // Only the outline pass casts a shadow, and a stroke width of 0 makes the fill cover
        // exactly the glyphs; the paint stays in this state after drawing.
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        paint.setColor(getCurrentTextColor());
    }

    private void drawCurved(Canvas canvas) {
        // Run again because the text or the paint may have changed since the last measure.
        measureArc();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float extraX = availableWidth - arcBounds.width();
        float extraY = availableHeight - arcBounds.height();
        float dx;
        // Resolved with layout direction 0 (left to right), so START counts as LEFT.
        switch (Gravity.getAbsoluteGravity(getGravity(), 0) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                dx = 0;
                break;
            case Gravity.RIGHT:
                dx = extraX;
                break;
            default:
                // Centred when there is no horizontal gravity and for CENTER_HORIZONTAL.
                dx = extraX / 2f;
        }
        float dy;
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                dy = 0;
                break;
            case Gravity.BOTTOM:
                dy = extraY;
                break;
            default:
                dy = extraY / 2f;
        }
        // The circle's centre, placed so the arc's bounds sit in the padded area; the canvas is
        // shifted by the view's scroll (set for the straight text), so the arc follows it.
        float cx = getScrollX() + getPaddingLeft() + dx - arcBounds.left;
        // arcBounds is relative to the centre, so subtracting its top puts the band's top at the
        // top padding plus dy.
        float cy = getScrollY() + getPaddingTop() + dy - arcBounds.top;

        arcPath.reset();
        // The circle of arcRadius around that centre; the arc cut from it is the baseline the text
        // follows.
        arcPath.addArc(new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius),
                arcStartAngle(), arcSweepAngle());

        drawOutlinePass(arcPaint);
        // The same two passes as for straight text, using the copied paint.
        canvas.drawTextOnPath(arcText, arcPath, 0f, 0f, arcPaint);
        drawFillPass(arcPaint);
        canvas.drawTextOnPath(arcText, arcPath, 0f, 0f, arcPaint);
    }
}
