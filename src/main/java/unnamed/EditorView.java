/*
 * Keeps a byte mask over the imported pixels as the only editing state, and rebuilds the shown
 * bitmap from it one dirty rectangle at a time through redraw. Each gesture runs beginAction,
 * continueAction and finishAction for the current mode. Every finished change becomes an Edit
 * holding the mask inside its rectangle before and after. Auto erase and blur compute on plain
 * threads from a snapshot of originalPixels and post back through the main-thread handler, where
 * the identity of that array tells whether the image is still the same one. While an auto erase
 * runs, busy swallows touches and blocks undo, redo and new cuts. setImageBitmap must come before
 * any editing.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

import net.qiujuer.genius.graphics.Blur;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drawing surface of the background eraser (EraseImageDialog) and of the advanced blur
 * (CutImageDialog). It shows the imported image at its pixel size and edits a per-pixel "erased"
 * mask with the finger: a brush erases or restores, auto erases the connected area whose colour
 * is close to the touched one, and a lasso keeps the inside or the outside of a closed line. Erased
 * pixels are transparent, or, once a blur radius is set, show a blurred copy of the image.
 * Every edit can be undone and redone. The brush and target are drawn offset from the finger.
 * <p>
 * Edits work on pixel arrays (getPixels/setPixels), not on a Canvas, so they give the same pixels
 * on every device and under Robolectric's default graphics.
 */
public class EditorView extends ImageView {

    /**
     * In MODE_ZOOM onTouchEvent returns false, which leaves the gesture to the parent.
     */
    public static final int MODE_ZOOM = 0;
    public static final int MODE_ERASE = 1;
    public static final int MODE_AUTO = 2;
    public static final int MODE_LASSO = 3;
    public static final int MODE_RESTORE = 4;

    /** Codes sent to ActionListener.onActionStart once an action is done; they drive the tutorial steps. */
    public static final int ACTION_ERASE = 1;
    public static final int ACTION_AUTO = 2;
    public static final int ACTION_LASSO_CUT = 3;
    public static final int ACTION_RESTORE = 4;
    public static final int ACTION_LASSO_CLOSED = 5;

    /** Codes sent to ActionListener.onActionDone: the finger went down (hide the seek bars) or up (show them). */
    public static final int TOUCH_DOWN = 0;
    public static final int TOUCH_UP = 1;

    /**
     * pushEdit drops the oldest edit beyond this count, so undo goes back at most twenty steps.
     */
    private static final int MAX_UNDO = 20;

    /** Shown while an auto erase runs; the dialogs dismiss it when they are destroyed. */
    public ProgressDialog loadingDialog;

    /**
     * Background results are posted here, so the mask and the shown bitmap are only changed on the
     * main thread; release removes what is still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lassoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int imageWidth;
    private int imageHeight;
    /**
     * originalPixels, erased, strokeStart and shownBitmap all cover imageWidth*imageHeight pixels
     * indexed y*imageWidth+x. originalPixels is never written after setImageBitmap, so its
     * reference also identifies the image for background work.
     */
    private int[] originalPixels;
    /**
     * Null until a blur finishes; while it is null, compose shows erased pixels as transparent.
     */
    private int[] blurredPixels;
    /** 1 where the pixel is erased. */
    private byte[] erased;
    /** The mask when the current brush stroke began. */
    private byte[] strokeStart;
    private Bitmap shownBitmap;

    private int mode = MODE_ZOOM;
    private boolean touchEnabled;
    /**
     * Offset and radius are in screen pixels and are divided by zoomScale when used.
     */
    private int offset = 75;
    private int radius = 20;
    private int threshold = 30;
    /**
     * 0 means no blur.
     */
    private int blurRadius;
    private boolean insideCut = true;
    private float zoomScale = 1f;

    private final ArrayList<Edit> undoList = new ArrayList<Edit>();
    private final ArrayList<Edit> redoList = new ArrayList<Edit>();
    private UndoRedoListener undoRedoListener;
    private ActionListener actionListener;

    private boolean touching;
    private float fingerX;
    private float fingerY;
    /**
     * The cursor is the finger point moved up by the offset; edits happen at the cursor, not under
     * the finger.
     */
    private float cursorX;
    private float cursorY;
    private float lastPaintX;
    private float lastPaintY;
    /**
     * Union of all rectangles the current stroke touched, in bitmap coordinates with right and
     * bottom exclusive; only this area goes into the undo edit.
     */
    private final Rect strokeBounds = new Rect();
    private boolean strokeChanged;
    private final Path lassoPath = new Path();
    /**
     * x,y pairs; lassoCount counts pairs, and the array doubles when full.
     */
    private float[] lassoPoints = new float[64];
    private int lassoCount;
    /**
     * A closed lasso waits here until setInsideCut applies it.
     */
    private boolean lassoClosed;
    /** An auto erase is being computed. */
    private boolean busy;
    /**
     * Only one blur thread runs at a time.
     */
    private boolean blurRunning;

    public EditorView(Context context) {
        super(context);
        // With no image matrix set, the bitmap sits unscaled at the view origin, which is what
        // lets touch coordinates double as bitmap coordinates.
        setScaleType(ScaleType.MATRIX);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        lassoPaint.setStyle(Paint.Style.STROKE);
        lassoPaint.setColor(Color.YELLOW);
    }

    /** Starts editing a new image: nothing erased, no undo history. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // History and lasso belong to the old mask, so they go first.
        undoList.clear();
        redoList.clear();
        clearLasso();
        touching = false;
        // A still-running auto erase for the old image is dropped later in finishAutoErase,
        // because its pixel array no longer matches.
        busy = false;
        blurredPixels = null;
        if (bitmap == null) {
            originalPixels = null;
            erased = null;
            strokeStart = null;
            shownBitmap = null;
            super.setImageBitmap(null);
            return;
        }
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        originalPixels = new int[imageWidth * imageHeight];
        bitmap.getPixels(originalPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        erased = new byte[imageWidth * imageHeight];
        strokeStart = new byte[imageWidth * imageHeight];
        shownBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // Drawn one bitmap pixel to one view pixel, so touch points are bitmap points.
        shownBitmap.setDensity(Bitmap.DENSITY_NONE);
        // Drawn before it is handed to the view, so the first frame already shows the image.
        redraw(0, 0, imageWidth, imageHeight);
        super.setImageBitmap(shownBitmap);
        // A blur radius chosen for an earlier image carries over to this one.
        if (blurRadius > 0) {
            startBlur();
        }
        notifyUndoRedo();
    }

    /** The edited image at the imported size, or null before an image is set or after release. */
    public Bitmap getFinalBitmap() {
        if (originalPixels == null) {
            return null;
        }
        // Built with compose, so erased pixels come out transparent or blurred exactly as shown;
        // each call returns a new bitmap apart from shownBitmap.
        Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        result.setPixels(compose(0, 0, imageWidth, imageHeight), 0, imageWidth, 0, 0, imageWidth, imageHeight);
        return result;
    }

    /** Drops the image and the history; the view shows nothing afterwards. */
    public void release() {
        // A background thread still running may post after this; its runnable then finds
        // originalPixels null and stops without touching anything.
        handler.removeCallbacksAndMessages(null);
        dismissLoading();
        // The drawable is detached before the recycle so the view never draws a recycled bitmap.
        super.setImageDrawable(null);
        if (shownBitmap != null) {
            shownBitmap.recycle();
        }
        shownBitmap = null;
        originalPixels = null;
        blurredPixels = null;
        erased = null;
        strokeStart = null;
        undoList.clear();
        redoList.clear();
        clearLasso();
        touching = false;
        busy = false;
        blurRunning = false;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** One of the MODE_ constants; leaving lasso mode drops a lasso still waiting for its cut. */
    public void setMode(int mode) {
        if (mode != MODE_LASSO) {
            clearLasso();
        }
        this.mode = mode;
        // Clearing touching ends a stroke in progress: the following MOVE and UP are ignored until
        // the next DOWN, and no edit is recorded for it.
        touching = false;
    }

    /** Distance in screen pixels by which the brush sits above the finger (negative: below). */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    /** Brush radius in screen pixels. */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /** How far (0..441, RGB distance) a colour may be from the touched one to be auto erased. */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** The scale of the zoomed parent, so brush and offset keep their size on screen. */
    public void setZoomScale(float zoomScale) {
        // The brush and offset are divided by this value, so 0 or a negative value falls back to
        // 1.
        this.zoomScale = zoomScale > 0 ? zoomScale : 1f;
    }

    /** From now on erased pixels show the image blurred by this radius instead of transparency. */
    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        // If a blur is already running, this radius is blurred once it ends.
        startBlur();
    }

    /** Redoes the latest edit, if it is an auto erase, with the current threshold. */
    public void applyThreshold() {
        if (busy || undoList.isEmpty()) {
            return;
        }
        Edit last = undoList.get(undoList.size() - 1);
        // Only the newest edit qualifies, and only when its threshold differs, so repeating the
        // same value does nothing.
        if (last.type != ACTION_AUTO || last.threshold == threshold) {
            return;
        }
        // The old result is taken back without going onto the redo list; the new search from the
        // same seed becomes a fresh edit if it changes anything.
        undoList.remove(undoList.size() - 1);
        last.write(erased, imageWidth, last.before);
        redraw(last.bounds.left, last.bounds.top, last.bounds.right, last.bounds.bottom);
        invalidate();
        notifyUndoRedo();
        startAutoErase(last.seedX, last.seedY);
    }

    /**
     * Cuts along the closed lasso, if one waits: true keeps the inside and erases the rest, false
     * erases the inside. Without a lasso it only sets the side for the next one.
     */
    public void setInsideCut(boolean insideCut) {
        this.insideCut = insideCut;
        // Nothing happens during an auto erase or before an image is set; the chosen side still
        // applies to the next lasso.
        if (lassoClosed && !busy && originalPixels != null) {
            applyLasso();
        }
    }

    public void undo() {
        if (busy || undoList.isEmpty()) {
            return;
        }
        Edit edit = undoList.remove(undoList.size() - 1);
        // Writes back only the edit's rectangle; that is enough because an edit's rectangle covers
        // every pixel the edit changed.
        edit.write(erased, imageWidth, edit.before);
        redoList.add(edit);
        redraw(edit.bounds.left, edit.bounds.top, edit.bounds.right, edit.bounds.bottom);
        invalidate();
        notifyUndoRedo();
    }

    public void redo() {
        if (busy || redoList.isEmpty()) {
            return;
        }
        Edit edit = redoList.remove(redoList.size() - 1);
        edit.write(erased, imageWidth, edit.after);
        undoList.add(edit);
        redraw(edit.bounds.left, edit.bounds.top, edit.bounds.right, edit.bounds.bottom);
        invalidate();
        notifyUndoRedo();
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mode == MODE_ZOOM || originalPixels == null) {
            return false;
        }
        // During an auto erase the gesture is consumed, so it neither edits nor reaches the
        // parent.
        if (busy) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            moveCursor(event.getX(), event.getY());
            // TOUCH_DOWN goes out before the action starts, so listeners can hide their controls
            // first.
            notifyDone(TOUCH_DOWN);
            beginAction();
        } else if (touching && action == MotionEvent.ACTION_MOVE) {
            moveCursor(event.getX(), event.getY());
            continueAction();
        } else if (touching && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // The lift point is applied before finishing, so the stroke or lasso reaches where the
            // finger left.
            moveCursor(event.getX(), event.getY());
            continueAction();
            touching = false;
            // TOUCH_UP is sent before finishAction, so listeners receive it before any ACTION_
            // code.
            notifyDone(TOUCH_UP);
            finishAction();
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (originalPixels == null) {
            return;
        }
        // Divided by zoomScale so lines stay 2 screen pixels wide when the parent scales this
        // view.
        float stroke = 2f / zoomScale;
        brushPaint.setStrokeWidth(stroke);
        linePaint.setStrokeWidth(stroke);
        lassoPaint.setStrokeWidth(stroke);
        // Drawn even when no finger is down, so a closed lasso stays visible until it is cut.
        if (mode == MODE_LASSO && lassoCount > 0) {
            canvas.drawPath(lassoPath, lassoPaint);
        }
        if (!touching) {
            return;
        }
        canvas.drawLine(fingerX, fingerY, cursorX, cursorY, linePaint);
        if (mode == MODE_ERASE || mode == MODE_RESTORE) {
            canvas.drawCircle(cursorX, cursorY, brushRadius(), brushPaint);
        } else {
            // the target of auto and lasso: a small ring with a cross
            float r = 12f / zoomScale;
            canvas.drawCircle(cursorX, cursorY, r, brushPaint);
            canvas.drawLine(cursorX - 2 * r, cursorY, cursorX + 2 * r, cursorY, brushPaint);
            canvas.drawLine(cursorX, cursorY - 2 * r, cursorX, cursorY + 2 * r, brushPaint);
        }
    }

    private float brushRadius() {
        return radius / zoomScale;
    }

    private void moveCursor(float x, float y) {
        fingerX = x;
        fingerY = y;
        cursorX = x;
        // Example: offset 75 at zoomScale 2.5 puts the cursor 30 view pixels above the finger,
        // which is still 75 pixels on screen.
        cursorY = y - offset / zoomScale;
    }

    private void beginAction() {
        if (mode == MODE_ERASE || mode == MODE_RESTORE) {
            // Snapshot of the mask before the stroke; finishAction takes the edit's before state
            // from it, since erased changes while the stroke runs.
            System.arraycopy(erased, 0, strokeStart, 0, erased.length);
            strokeBounds.setEmpty();
            strokeChanged = false;
            // Painting at once makes a tap without movement leave a dot.
            paintCircle(cursorX, cursorY);
            lastPaintX = cursorX;
            lastPaintY = cursorY;
        } else if (mode == MODE_LASSO) {
            clearLasso();
            addLassoPoint(cursorX, cursorY);
        }
    }

    private void continueAction() {
        if (mode == MODE_ERASE || mode == MODE_RESTORE) {
            // circles along the way, half a radius apart, so a fast swipe leaves no gaps
            float dx = cursorX - lastPaintX;
            float dy = cursorY - lastPaintY;
            // Example: radius 20 at zoom 1 gives a step of 10; a 35-pixel move paints ceil(3.5) =
            // 4 circles 8.75 pixels apart. The floor of 1 keeps tiny brushes from taking
            // zero-length steps.
            float step = Math.max(1f, brushRadius() / 2f);
            int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / step);
            for (int i = 1; i <= steps; i++) {
                paintCircle(lastPaintX + dx * i / steps, lastPaintY + dy * i / steps);
            }
            lastPaintX = cursorX;
            lastPaintY = cursorY;
        } else if (mode == MODE_LASSO && lassoCount > 0) {
            float dx = cursorX - lassoPoints[2 * lassoCount - 2];
            float dy = cursorY - lassoPoints[2 * lassoCount - 1];
            // Points less than one pixel from the last one are skipped.
            if (dx * dx + dy * dy >= 1f) {
                addLassoPoint(cursorX, cursorY);
            }
        }
    }

    private void finishAction() {
        if (mode == MODE_ERASE || mode == MODE_RESTORE) {
            // A stroke that changed nothing is not recorded, yet the ACTION_ code is still sent.
            if (strokeChanged) {
                Edit edit = new Edit(mode == MODE_ERASE ? ACTION_ERASE : ACTION_RESTORE, strokeBounds);
                edit.before = edit.read(strokeStart, imageWidth);
                edit.after = edit.read(erased, imageWidth);
                pushEdit(edit);
            }
            notifyStart(mode == MODE_ERASE ? ACTION_ERASE : ACTION_RESTORE);
        } else if (mode == MODE_AUTO) {
            // floor keeps a cursor above or left of the image negative, so startAutoErase rejects
            // it instead of rounding it onto row or column 0.
            startAutoErase((int) Math.floor(cursorX), (int) Math.floor(cursorY));
        } else if (mode == MODE_LASSO) {
            // Fewer than three points enclose no area, so the line is dropped.
            if (lassoCount >= 3) {
                lassoPath.close();
                lassoClosed = true;
                notifyStart(ACTION_LASSO_CLOSED);
            } else {
                clearLasso();
            }
        }
    }

    /** Erases (or in restore mode brings back) the pixels whose centres lie in the brush circle. */
    private void paintCircle(float cx, float cy) {
        float r = brushRadius();
        byte value = mode == MODE_ERASE ? (byte) 1 : (byte) 0;
        // Rows are clipped to the image, so a circle partly outside only changes the part inside.
        int top = Math.max(0, (int) Math.floor(cy - r));
        int bottom = Math.min(imageHeight - 1, (int) Math.ceil(cy + r));
        // left starts past right so that a circle with no pixel on the image leaves left > right
        // and skips the redraw below.
        int left = imageWidth;
        int right = -1;
        for (int y = top; y <= bottom; y++) {
            // Distances are measured to pixel centres at y + 0.5.
            float dy = y + 0.5f - cy;
            float span = r * r - dy * dy;
            if (span < 0) {
                continue;
            }
            float dx = (float) Math.sqrt(span);
            // Example: cx 10, cy 10, r 2 on row 9: dy = -0.5, span 3.75, dx ≈ 1.94, so x0 =
            // ceil(7.56) = 8 and x1 = floor(11.44) = 11; centres 8.5 to 11.5 lie within 1.94 of
            // 10.
            int x0 = Math.max(0, (int) Math.ceil(cx - dx - 0.5f));
            int x1 = Math.min(imageWidth - 1, (int) Math.floor(cx + dx - 0.5f));
            for (int x = x0, i = y * imageWidth + x0; x <= x1; x++, i++) {
                if (erased[i] != value) {
                    erased[i] = value;
                    strokeChanged = true;
                }
            }
            if (x0 <= x1) {
                left = Math.min(left, x0);
                right = Math.max(right, x1);
            }
        }
        // The rectangle is redrawn even when every pixel already had the value; strokeChanged
        // alone decides whether an edit is recorded.
        if (left <= right) {
            strokeBounds.union(left, top, right + 1, bottom + 1);
            redraw(left, top, right + 1, bottom + 1);
        }
    }

    private void addLassoPoint(float x, float y) {
        if (2 * lassoCount + 2 > lassoPoints.length) {
            lassoPoints = Arrays.copyOf(lassoPoints, lassoPoints.length * 2);
        }
        lassoPoints[2 * lassoCount] = x;
        lassoPoints[2 * lassoCount + 1] = y;
        if (lassoCount == 0) {
            lassoPath.moveTo(x, y);
        } else {
            lassoPath.lineTo(x, y);
        }
        lassoCount++;
    }

    private void clearLasso() {
        lassoPath.reset();
        lassoCount = 0;
        lassoClosed = false;
    }

    /** Keeps the inside of the closed lasso (insideCut) or its outside, and erases the rest. */
    private void applyLasso() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int p = 0; p < lassoCount; p++) {
            minX = Math.min(minX, lassoPoints[2 * p]);
            maxX = Math.max(maxX, lassoPoints[2 * p]);
            minY = Math.min(minY, lassoPoints[2 * p + 1]);
            maxY = Math.max(maxY, lassoPoints[2 * p + 1]);
        }
        // Keeping the inside must erase everything outside, so the whole image is scanned; erasing
        // the inside can only touch the lasso's bounding box, widened by one pixel.
        Rect bounds = new Rect(0, 0, imageWidth, imageHeight);
        if (!insideCut && !bounds.intersect((int) Math.floor(minX), (int) Math.floor(minY),
                (int) Math.ceil(maxX) + 1, (int) Math.ceil(maxY) + 1)) {
            // Rect.intersect returns false and leaves the rectangle unchanged when the box lies
            // wholly off the image, so it is emptied to skip the scan.
            bounds.setEmpty();
        }
        Edit edit = new Edit(ACTION_LASSO_CUT, bounds);
        edit.before = edit.read(erased, imageWidth);
        boolean changed = false;
        // Each edge crosses a row at most once, so lassoCount entries always suffice.
        float[] crossings = new float[lassoCount];
        for (int y = bounds.top; y < bounds.bottom; y++) {
            // even-odd rule along the row through the pixel centres
            float sy = y + 0.5f;
            int count = 0;
            // q trails p, so the last edge runs from the final point back to the first and closes
            // the shape.
            for (int p = 0, q = lassoCount - 1; p < lassoCount; q = p++) {
                float x1 = lassoPoints[2 * q], y1 = lassoPoints[2 * q + 1];
                float x2 = lassoPoints[2 * p], y2 = lassoPoints[2 * p + 1];
                // The half-open test counts a vertex shared by two edges once and skips horizontal
                // edges, which would divide by zero.
                if ((y1 <= sy && sy < y2) || (y2 <= sy && sy < y1)) {
                    crossings[count++] = x1 + (sy - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            Arrays.sort(crossings, 0, count);
            int next = 0;
            for (int x = bounds.left, i = y * imageWidth + bounds.left; x < bounds.right; x++, i++) {
                // Example: crossings at 3.2 and 7.8: pixel 5 (centre 5.5) has passed one, so it is
                // inside; pixel 8 has passed two, so it is outside.
                while (next < count && crossings[next] <= x + 0.5f) {
                    next++;
                }
                boolean inside = (next & 1) == 1;
                // A lasso cut only erases; pixels already erased stay erased on either side.
                if (inside != insideCut && erased[i] == 0) {
                    erased[i] = 1;
                    changed = true;
                }
            }
        }
        // The lasso is used up even when the cut changed nothing, and ACTION_LASSO_CUT is sent in
        // both cases.
        clearLasso();
        if (changed) {
            edit.after = edit.read(erased, imageWidth);
            pushEdit(edit);
            redraw(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        invalidate();
        notifyStart(ACTION_LASSO_CUT);
    }

    /**
     * Finds, off the UI thread, the area around (x, y) whose colour is within the threshold of
     * the colour there, and erases it.
     */
    private void startAutoErase(final int x, final int y) {
        // A target off the image, such as a cursor pushed above it by the offset, is ignored and
        // busy stays false.
        if (x < 0 || y < 0 || x >= imageWidth || y >= imageHeight) {
            return;
        }
        busy = true;
        showLoading();
        // The thread works on copies of these fields; later the array reference tells
        // finishAutoErase whether the image is still the same.
        final int[] pixels = originalPixels;
        final int width = imageWidth;
        final int height = imageHeight;
        // The threshold is captured so the edit records the value actually used, which
        // applyThreshold compares against.
        final int limit = threshold;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Rect bounds = new Rect();
                final byte[] area = similarArea(pixels, width, height, x, y, limit, bounds);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishAutoErase(pixels, area, bounds, x, y, limit);
                    }
                });
            }
        }).start();
    }

    private void finishAutoErase(int[] pixels, byte[] area, Rect bounds, int x, int y, int limit) {
        // busy is cleared before the identity check, so the view is usable again even when the
        // result is dropped.
        busy = false;
        dismissLoading();
        if (pixels != originalPixels) {
            // the image was replaced or released meanwhile
            return;
        }
        Edit edit = new Edit(ACTION_AUTO, bounds);
        edit.seedX = x;
        edit.seedY = y;
        edit.threshold = limit;
        // busy kept touches, undo, redo and lasso cuts out, so the mask here is the one in place
        // when the search started.
        edit.before = edit.read(erased, imageWidth);
        boolean changed = false;
        for (int row = bounds.top; row < bounds.bottom; row++) {
            for (int i = row * imageWidth + bounds.left, end = row * imageWidth + bounds.right; i < end; i++) {
                // Region pixels already erased are left alone; undo writes back the whole before
                // state anyway.
                if (area[i] != 0 && erased[i] == 0) {
                    erased[i] = 1;
                    changed = true;
                }
            }
        }
        if (changed) {
            edit.after = edit.read(erased, imageWidth);
            pushEdit(edit);
            redraw(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        invalidate();
        notifyStart(ACTION_AUTO);
    }

    /**
     * Marks the pixels 4-connected to (x, y) through pixels whose colour is within the threshold
     * of the colour at (x, y); bounds receives their bounding box.
     */
    private static byte[] similarArea(int[] pixels, int width, int height, int x, int y, int threshold, Rect bounds) {
        // An explicit stack avoids deep recursion; a pixel is marked when pushed and never pushed
        // again, so width*height slots always suffice.
        byte[] area = new byte[width * height];
        int[] stack = new int[width * height];
        int seed = y * width + x;
        // Every neighbour is compared with the seed colour, not with the pixel it was reached
        // from, so a gradual gradient cannot spread the area past the threshold.
        int color = pixels[seed];
        int size = 0;
        area[seed] = 1;
        stack[size++] = seed;
        int left = x, right = x, top = y, bottom = y;
        while (size > 0) {
            int i = stack[--size];
            int px = i % width;
            int py = i / width;
            left = Math.min(left, px);
            right = Math.max(right, px);
            top = Math.min(top, py);
            bottom = Math.max(bottom, py);
            if (px > 0 && area[i - 1] == 0 && isSimilar(pixels[i - 1], color, threshold)) {
                area[i - 1] = 1;
                stack[size++] = i - 1;
            }
            if (px < width - 1 && area[i + 1] == 0 && isSimilar(pixels[i + 1], color, threshold)) {
                area[i + 1] = 1;
                stack[size++] = i + 1;
            }
            if (py > 0 && area[i - width] == 0 && isSimilar(pixels[i - width], color, threshold)) {
                area[i - width] = 1;
                stack[size++] = i - width;
            }
            if (py < height - 1 && area[i + width] == 0 && isSimilar(pixels[i + width], color, threshold)) {
                area[i + width] = 1;
                stack[size++] = i + width;
            }
        }
        bounds.set(left, top, right + 1, bottom + 1);
        return area;
    }

    /** Alpha within the threshold and red, green, blue within it as a distance. */
    private static boolean isSimilar(int a, int b, int threshold) {
        // Example with threshold 30: red and green each 20 apart give 800 ≤ 900, similar; 25 and
        // 20 give 1025, not. Alpha is compared on its own, as a plain difference.
        if (Math.abs((a >>> 24) - (b >>> 24)) > threshold) {
            return false;
        }
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db <= threshold * threshold;
    }

    /** Blurs the image off the UI thread; a radius set meanwhile is blurred once this one is done. */
    private void startBlur() {
        if (blurRunning || originalPixels == null || blurRadius <= 0) {
            return;
        }
        blurRunning = true;
        final int[] pixels = originalPixels;
        final int width = imageWidth;
        final int height = imageHeight;
        final int radius = blurRadius;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; only the snapshot is read.
                final int[] blurred = blurKeepingAlpha(pixels, width, height, radius);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        blurRunning = false;
                        // A result for a replaced image is thrown away and a blur of the current
                        // image started instead.
                        if (pixels == originalPixels) {
                            blurredPixels = blurred;
                            redraw(0, 0, imageWidth, imageHeight);
                            invalidate();
                            // A radius set during this blur starts another pass.
                            if (radius != blurRadius) {
                                startBlur();
                            }
                        } else {
                            startBlur();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A blurred copy in which every pixel keeps its own alpha and takes the average colour of its
     * visible neighbours, so the transparent margin round the image does not darken or thin its
     * edges.
     */
    private static int[] blurKeepingAlpha(int[] pixels, int width, int height, int radius) {
        int[] work = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            // Colours are premultiplied by alpha, so transparent pixels add no colour to their
            // neighbours; e.g. red 255 at alpha 128 becomes 128.
            work[i] = (a << 24) | ((((p >> 16) & 0xFF) * a / 255) << 16)
                    | ((((p >> 8) & 0xFF) * a / 255) << 8) | ((p & 0xFF) * a / 255);
        }
        // The blurred values are read back from work below.
        Blur.onStackBlurPixels(work, width, height, radius);
        for (int i = 0; i < pixels.length; i++) {
            int p = work[i];
            int a = p >>> 24;
            // Where no visible pixel contributed, the original pixel is kept.
            if (a == 0) {
                work[i] = pixels[i];
                continue;
            }
            // Dividing by the blurred alpha gives the average colour of visible neighbours; e.g.
            // alpha 64 with red 60 gives 60 * 255 / 64 = 239. min caps rounding overshoot at 255.
            int r = Math.min(255, ((p >> 16) & 0xFF) * 255 / a);
            int g = Math.min(255, ((p >> 8) & 0xFF) * 255 / a);
            int b = Math.min(255, (p & 0xFF) * 255 / a);
            // The pixel keeps its own original alpha, not the blurred one.
            work[i] = (pixels[i] & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        return work;
    }

    /** The shown pixels of a rectangle: the image where kept, the blurred copy or nothing where erased. */
    private int[] compose(int left, int top, int right, int bottom) {
        int width = right - left;
        int[] out = new int[width * (bottom - top)];
        int k = 0;
        for (int y = top; y < bottom; y++) {
            for (int i = y * imageWidth + left, end = i + width; i < end; i++) {
                // Kept pixels show the image; erased ones show the blurred copy once it exists, or
                // transparency.
                out[k++] = erased[i] == 0 ? originalPixels[i] : blurredPixels != null ? blurredPixels[i] : Color.TRANSPARENT;
            }
        }
        return out;
    }

    private void redraw(int left, int top, int right, int bottom) {
        // Empty rectangles and a missing bitmap are skipped, so callers can pass an empty edit
        // rectangle as it is.
        if (shownBitmap == null || left >= right || top >= bottom) {
            return;
        }
        int width = right - left;
        shownBitmap.setPixels(compose(left, top, right, bottom), 0, width, left, top, width, bottom - top);
    }

    private void pushEdit(Edit edit) {
        undoList.add(edit);
        if (undoList.size() > MAX_UNDO) {
            // The oldest step is lost once more than twenty are stored.
            undoList.remove(0);
        }
        // A new edit makes the redo steps meaningless, so they are dropped.
        redoList.clear();
        notifyUndoRedo();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoChanged(!undoList.isEmpty(), undoList.size());
            undoRedoListener.onRedoChanged(!redoList.isEmpty(), redoList.size());
        }
    }

    private void notifyStart(int type) {
        if (actionListener != null) {
            actionListener.onActionStart(type);
        }
    }

    private void notifyDone(int type) {
        if (actionListener != null) {
            actionListener.onActionDone(type);
        }
    }

    private void showLoading() {
        Context context = getContext();
        // Only a running Activity gets a dialog; with any other context the erase runs without
        // one.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.erasing) + "...", true);
            loadingDialog.setCancelable(false);
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /** One undo step: the mask inside bounds before and after the edit. */
    private static final class Edit {
        final int type;
        final Rect bounds;
        byte[] before;
        byte[] after;
        int seedX;
        int seedY;
        int threshold;

        Edit(int type, Rect bounds) {
            this.type = type;
            // Copied, because callers pass rectangles they keep changing, such as strokeBounds.
            this.bounds = new Rect(bounds);
        }

        byte[] read(byte[] mask, int stride) {
            int width = bounds.width();
            byte[] part = new byte[width * bounds.height()];
            for (int y = bounds.top, k = 0; y < bounds.bottom; y++, k += width) {
                // Copies row by row, since the rectangle's rows are stride apart in the full mask.
                System.arraycopy(mask, y * stride + bounds.left, part, k, width);
            }
            return part;
        }

        void write(byte[] mask, int stride, byte[] part) {
            int width = bounds.width();
            for (int y = bounds.top, k = 0; y < bounds.bottom; y++, k += width) {
                System.arraycopy(part, k, mask, y * stride + bounds.left, width);
            }
        }
    }

    public interface UndoRedoListener {
        void onUndoChanged(boolean enabled, int count);

        void onRedoChanged(boolean enabled, int count);
    }

    /** onActionStart receives the ACTION_ codes, onActionDone TOUCH_DOWN and TOUCH_UP. */
    public interface ActionListener {
        void onActionStart(int type);

        void onActionDone(int type);
    }
}
