package com.meldelia.boilerplate.widgets.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import com.meldelia.bharatiya_janata_party_election_tool.editor.TextLayer;

import java.util.ArrayList;

/**
 * The element view of a TextLayer. On top of a plain TextView it draws, in this order:
 * <ol>
 * <li>the outer shadows, one pass each (the text in its colour with the shadow under it),</li>
 * <li>the text in its colour,</li>
 * <li>the foreground drawable (a text pattern), kept only inside the glyphs,</li>
 * <li>the stroke (outline) on top.</li>
 * </ol>
 * With a curving angle other than 0 every line is drawn along an arc instead: a positive angle
 * bends the text upwards (an arch, the centre of the circle below the text), a negative angle
 * downwards (a smile, the centre above). The angle is the sweep the widest line covers, so 360
 * closes that line into a full circle. The view then measures itself to the curved shape.
 */
public class MagicTextView extends TextView {

    /**
     * The largest sweep any line gets, in degrees, just below a full turn, so the ends of a line
     * never meet. An angle of 360 is clamped to this.
     */
    private static final float MAX_SWEEP_DEGREES = 359.99f;

    private final TextLayer textLayer;

    private final ArrayList<OuterShadow> outerShadows = new ArrayList<>();
    private float strokeWidth = 0;
    private int strokeColor = Color.TRANSPARENT;
    private Drawable foregroundDrawable;
    private int curvingAngle = 0;

    private final Path arcPath = new Path();
    private final RectF arcOval = new RectF();
    private final RectF curvedBounds = new RectF();
    /**
     * Created on first use in onDraw and then kept. It only carries the SRC_IN transfer mode.
     */
    private Paint srcInPaint;

    public MagicTextView(Context context, TextLayer textLayer) {
        super(context);
        this.textLayer = textLayer;
    }

    /**
     * A null drawable removes the pattern and the plain text colour shows again.
     */
    public void setForegroundDrawable(Drawable foregroundDrawable) {
        this.foregroundDrawable = foregroundDrawable;
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        invalidate();
    }

    /**
     * Radius, offsets and colour as for Paint.setShadowLayer, in pixels.
     */
    public void addOuterShadow(float radius, float dx, float dy, int color) {
        outerShadows.add(new OuterShadow(radius, dx, dy, color));
        invalidate();
    }

    /**
     * Width in pixels; 0 draws no stroke.
     */
    public void setStroke(float width, int color) {
        // Only a width change alters the curved bounds (half the stroke is added to them), so only
        // then is a new measure needed. Straight text measures without the stroke.
        boolean widthChanged = width != strokeWidth;
        this.strokeWidth = width;
        this.strokeColor = color;
        if (widthChanged && curvingAngle != 0) {
            requestLayout();
        }
        invalidate();
    }

    /**
     * Degrees from -360 to 360; 0 draws straight text.
     */
    public void setCurvingAngle(int curvingAngle) {
        // The same angle again changes nothing, so no layout or redraw is requested.
        if (this.curvingAngle != curvingAngle) {
            this.curvingAngle = curvingAngle;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so getLayout() holds the wrapped lines. For curved text the straight
        // size is then replaced, still limited by the measure specs through resolveSize.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (curvingAngle != 0 && layout != null) {
            computeCurvedBounds(layout, getPaint(), curvedBounds);
            // Example: curved bounds 200.3 wide with 8 px padding on each side measure ceil(200.3)
            // + 16 = 217.
            int width = (int) Math.ceil(curvedBounds.width()) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            int height = (int) Math.ceil(curvedBounds.height()) + getExtendedPaddingTop() + getExtendedPaddingBottom();
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }

        // This is the view's own paint and every pass changes it. Style, stroke width, join and
        // colour are put back at the end so TextView sees them unchanged.
        TextPaint paint = getPaint();
        int textColor = getCurrentTextColor();
        Paint.Style restoreStyle = paint.getStyle();
        float restoreStrokeWidth = paint.getStrokeWidth();
        Paint.Join restoreStrokeJoin = paint.getStrokeJoin();

        if (curvingAngle != 0) {
            // Computed once per draw; every curved pass centres itself with these bounds.
            computeCurvedBounds(layout, paint, curvedBounds);
        }

        // 1. outer shadows
        paint.setStyle(Paint.Style.FILL);
        // Each shadow draws the whole text again. With no shadows nothing is drawn here.
        for (OuterShadow shadow : outerShadows) {
            paint.setColor(textColor);
            paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
            drawTextPass(canvas, layout, paint);
        }
        // Must be cleared before the later passes, or the text, the mask and the stroke would all
        // cast the last shadow.
        paint.clearShadowLayer();

        // 2. the text itself
        paint.setColor(textColor);
        drawTextPass(canvas, layout, paint);

        // 3. the foreground drawable, masked by the glyphs
        if (foregroundDrawable != null) {
            int left = getScrollX();
            int top = getScrollY();
            // An offscreen layer over the scrolled visible area. Restoring to saveCount merges
            // both layers back in order.
            int saveCount = canvas.saveLayer(left, top, left + getWidth(), top + getHeight(), null, Canvas.ALL_SAVE_FLAG);
            // Only the glyphs' coverage matters to SRC_IN, so any opaque colour works here; the
            // pattern replaces it.
            paint.setColor(Color.BLACK);
            drawTextPass(canvas, layout, paint);
            if (srcInPaint == null) {
                srcInPaint = new Paint();
                srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            // The pattern's own layer is merged into the glyphs' one, keeping it only where they are.
            canvas.saveLayer(left, top, left + getWidth(), top + getHeight(), srcInPaint, Canvas.ALL_SAVE_FLAG);
            // The bounds are set on every draw so the pattern follows scrolling and size changes.
            foregroundDrawable.setBounds(left, top, left + getWidth(), top + getHeight());
            foregroundDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        // 4. the stroke
        if (strokeWidth > 0) {
            // The stroke goes last so the outline sits over the pattern. The ROUND join keeps
            // sharp glyph corners from spiking.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            drawTextPass(canvas, layout, paint);
        }

        paint.setStyle(restoreStyle);
        paint.setStrokeWidth(restoreStrokeWidth);
        paint.setStrokeJoin(restoreStrokeJoin);
        paint.setColor(textColor);
    }

    private void drawTextPass(Canvas canvas, Layout layout, TextPaint paint) {
        if (curvingAngle == 0) {
            canvas.save();
            // The same translation TextView applies before drawing its layout, so straight passes
            // line up with it.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + getVerticalOffset(layout));
            layout.draw(canvas);
            canvas.restore();
        } else {
            drawCurvedText(canvas, layout, paint);
        }
    }

    /**
     * Same placement TextView uses for text shorter than the view: top, bottom or centred.
     */
    private int getVerticalOffset(Layout layout) {
        int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int boxHeight = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int textHeight = layout.getHeight();
        int offset = 0;
        // Example: box 100, text 60 gives an offset of 20 when centred and 40 at the bottom. Text
        // taller than the box stays at 0.
        if (verticalGravity != Gravity.TOP && textHeight < boxHeight) {
            if (verticalGravity == Gravity.BOTTOM) {
                offset = boxHeight - textHeight;
            } else {
                offset = (boxHeight - textHeight) >> 1;
            }
        }
        return offset;
    }

    private void drawCurvedText(Canvas canvas, Layout layout, TextPaint paint) {
        boolean isArch = curvingAngle > 0;
        float baseRadius = getBaseRadius(layout, paint);

        // The curved shape is centred in the content area; curvedBounds is relative to the centre
        // of the circle.
        float contentLeft = getCompoundPaddingLeft();
        float contentTop = getExtendedPaddingTop();
        float contentWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float contentHeight = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        // Example: content 300 wide and bounds from -120 to 120 (240 wide) put the centre at
        // padding + 30 + 120.
        float centerX = contentLeft + (contentWidth - curvedBounds.width()) / 2f - curvedBounds.left;
        float centerY = contentTop + (contentHeight - curvedBounds.height()) / 2f - curvedBounds.top;

        for (int i = 0; i < layout.getLineCount(); i++) {
            String line = getLineText(layout, i);
            // An empty line draws nothing but still takes its place in the radius of later lines.
            if (line.length() == 0) {
                continue;
            }
            float radius = getLineRadius(layout, i, baseRadius, isArch);
            // On an arch with many lines the radius shrinks to zero or below; those lines are
            // skipped.
            if (radius <= 0) {
                continue;
            }
            // Each line's sweep follows its own width at its own radius, so shorter lines cover
            // smaller angles.
            float sweep = getLineSweepDegrees(paint.measureText(line), radius);

            arcOval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            arcPath.reset();
            if (isArch) {
                // clockwise over the top, so the glyphs stand on the outside of the circle
                arcPath.addArc(arcOval, 270f - sweep / 2f, sweep);
            } else {
                // counter-clockwise under the bottom, so the glyphs point to the centre
                arcPath.addArc(arcOval, 90f + sweep / 2f, -sweep);
            }
            // With offsets of 0 the text starts at the start of the arc, and the arc is placed so
            // the line is centred on the top or bottom point.
            canvas.drawTextOnPath(line, arcPath, 0, 0, paint);
        }
    }

    /**
     * Radius of the first line's baseline: the widest line covers exactly the curving angle.
     */
    private float getBaseRadius(Layout layout, TextPaint paint) {
        // Widths are of the visible text of each line, without trailing spaces.
        float widest = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            widest = Math.max(widest, paint.measureText(getLineText(layout, i)));
        }
        double sweepRadians = Math.toRadians(Math.min(Math.abs(curvingAngle), MAX_SWEEP_DEGREES));
        // Example: a widest line of 314 px at 180 degrees gives radius 314 / pi = 100. The floor
        // of 1 keeps empty text from giving a radius of 0.
        return (float) Math.max(widest / sweepRadians, 1);
    }

    /**
     * Later lines sit inside the first one on an arch and outside it on a smile, one line height
     * apart, like straight lines below each other.
     */
    private float getLineRadius(Layout layout, int line, float baseRadius, boolean isArch) {
        float distance = layout.getLineBaseline(line) - layout.getLineBaseline(0);
        return isArch ? baseRadius - distance : baseRadius + distance;
    }

    private float getLineSweepDegrees(float lineWidth, float radius) {
        // Arc length over radius, in degrees. Example: 157 px at radius 100 is 90 degrees.
        return (float) Math.min(Math.toDegrees(lineWidth / radius), MAX_SWEEP_DEGREES);
    }

    private static String getLineText(Layout layout, int line) {
        // The visible end leaves out trailing spaces and the line break, which would widen the
        // arc.
        return layout.getText().subSequence(layout.getLineStart(line), layout.getLineVisibleEnd(line)).toString();
    }

    /**
     * Bounds of all curved lines (glyph height and half the stroke included), relative to the
     * centre of the circle.
     */
    private void computeCurvedBounds(Layout layout, TextPaint paint, RectF out) {
        boolean isArch = curvingAngle > 0;
        float baseRadius = getBaseRadius(layout, paint);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // FontMetrics.ascent is negative, hence the minus. Both sides grow by half the stroke.
        float ascent = -fontMetrics.ascent + strokeWidth / 2f;
        float descent = fontMetrics.descent + strokeWidth / 2f;
        // On the canvas, y grows downward, so 270 degrees points straight up from the centre and
        // 90 straight down.
        float middleAngle = isArch ? 270f : 90f;

        // Stays empty when every line is empty or skipped; onMeasure then sizes the view to its
        // padding only.
        out.setEmpty();
        boolean isFirst = true;
        for (int i = 0; i < layout.getLineCount(); i++) {
            String line = getLineText(layout, i);
            float radius = getLineRadius(layout, i, baseRadius, isArch);
            if (line.length() == 0 || radius <= 0) {
                continue;
            }
            float halfSweep = getLineSweepDegrees(paint.measureText(line), radius) / 2f;
            // Glyphs rise outwards on an arch and inwards on a smile. The inner radius never goes
            // past the centre.
            float innerRadius = Math.max(0, isArch ? radius - descent : radius - ascent);
            float outerRadius = isArch ? radius + ascent : radius + descent;

            // Both ends of the arc at both radii bound the corners of the text.
            float[] angles = {middleAngle - halfSweep, middleAngle + halfSweep};
            for (float angle : angles) {
                isFirst = addPoint(out, isFirst, innerRadius, angle);
                isFirst = addPoint(out, isFirst, outerRadius, angle);
            }
            // Between its ends an arc can bulge past them at the axis directions (0, 90, 180, 270
            // and repeats), so those are added on the outer radius. The range covers every angle a
            // line can span.
            for (int cardinal = -360; cardinal <= 720; cardinal += 90) {
                if (cardinal >= middleAngle - halfSweep && cardinal <= middleAngle + halfSweep) {
                    isFirst = addPoint(out, isFirst, outerRadius, cardinal);
                }
            }
        }
    }

    /**
     * Always returns false so callers can chain: only the first point sets the rectangle and the
     * rest extend it.
     */
    private static boolean addPoint(RectF bounds, boolean isFirst, float radius, float angleDegrees) {
        double radians = Math.toRadians(angleDegrees);
        float x = (float) (radius * Math.cos(radians));
        float y = (float) (radius * Math.sin(radians));
        if (isFirst) {
            bounds.set(x, y, x, y);
        } else {
            bounds.union(x, y);
        }
        return false;
    }

    /**
     * One outer shadow, as passed to addOuterShadow.
     */
    private static class OuterShadow {
        final float radius;
        final float dx;
        final float dy;
        final int color;

        OuterShadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }
}
