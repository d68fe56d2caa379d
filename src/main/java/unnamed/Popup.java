/*
 * Shows caller content in a borderless dialog placed beside an anchor view or screen point. The
 * setters only store options and return the popup for chaining. show() builds a new Dialog,
 * inflates and styles the frame, positions the window through place(), and wires the show and
 * dismiss callbacks. dismiss() plays the optional exit scale animation on the frame and closes the
 * dialog when it ends, with the dismissing flag blocking a second close meanwhile. Options changed
 * after show() apply only from the next show().
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.apps.tamilPhotoshop.tamiltexteditor.R;

/**
 * The editor's anchored option panel: a small window above (side 0) or below (side 1) an anchor
 * view or a screen point, with the caller's content on a rounded panel (R.id.llContent), an
 * optional arrow towards the anchor, scale animations in and out, and show and dismiss callbacks.
 * <p>
 * Colours: the panel colour ({@link #setDimColor}, {@link #setOverlayColor}) fills the rounded
 * panel; the frame colour ({@link #setBackgroundColor}) fills the window around it; the arrow
 * colour ({@link #setArrowColor}, {@link #setRippleColor}) fills the arrow and defaults to the
 * panel colour.
 */
public class Popup {

    /** Called once the popup is on screen; implement the one name you use. */
    public interface OnPopupShowListener {
        /**
         * All three methods are called in turn, so a listener that implements more than one hears
         * the same event more than once.
         */
        default void onShow() {
        }

        default void onShown() {
        }

        default void onPopupShown() {
        }
    }

    /** Called once the popup has closed; implement the one name you use. */
    public interface OnPopupDismissListener {
        /**
         * Called in the same way as the show callbacks: onDismiss, then onDismissed, then
         * onPopupDismissed.
         */
        default void onDismiss() {
        }

        default void onDismissed() {
        }

        default void onPopupDismissed() {
        }
    }

    /**
     * Multiplied by the display density in show(); for example, 6 × 2.0 gives 12 px.
     */
    private static final float CORNER_RADIUS_DP = 6f;

    private final Activity activity;
    private View contentView;
    private int panelColor = Color.TRANSPARENT;
    private int frameColor = Color.TRANSPARENT;
    /**
     * Null makes the arrow take panelColor; see arrowDrawable.
     */
    private Integer arrowColor = null;
    private View anchor;
    /**
     * A screen point copied by setLocation. anchor and location exclude each other, because each
     * setter clears the other.
     */
    private int[] location;
    private int side = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int marginX = 0;
    private int marginY = 0;
    private int arrowWidth = 0;
    private int arrowHeight = 0;
    private int enterDuration = 0;
    private float enterFromScale = 1f;
    private float enterToScale = 1f;
    private int exitDuration = 0;
    private float exitFromScale = 1f;
    private float exitToScale = 1f;
    /**
     * At -1 the theme's window animations stay. Any value of 0 or above, 0 included, goes to
     * setWindowAnimations.
     */
    private int animationStyle = -1;
    private boolean dismissOnTouchOutside = true;
    private boolean dismissOnTouchInside = false;
    private boolean focusable = true;
    private OnPopupShowListener showListener;
    private OnPopupDismissListener dismissListener;

    private Dialog dialog;
    private View frame;
    /**
     * True while the exit animation runs, so repeated dismiss() calls don't restart it. It is
     * reset in onDismiss and before each show.
     */
    private boolean dismissing = false;

    public Popup(Activity activity) {
        this.activity = activity;
    }

    public Popup setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public Popup setDimColor(int color) {
        this.panelColor = color;
        return this;
    }

    public Popup setOverlayColor(int color) {
        return setDimColor(color);
    }

    public Popup setBackgroundColor(int color) {
        this.frameColor = color;
        return this;
    }

    public Popup setArrowColor(int color) {
        this.arrowColor = color;
        return this;
    }

    public Popup setRippleColor(int color) {
        return setArrowColor(color);
    }

    public Popup setAnchorView(View anchor) {
        this.anchor = anchor;
        this.location = null;
        return this;
    }

    public Popup setAnchor(View anchor) {
        return setAnchorView(anchor);
    }

    /** 0 puts the popup above the anchor, 1 below it. */
    public Popup setPosition(int side) {
        this.side = side;
        return this;
    }

    public Popup setAnchorSide(int side) {
        return setPosition(side);
    }

    /** Anchors the popup at a screen point instead of a view. */
    public Popup setLocation(int[] xy) {
        // Copied so later changes to the caller's array don't move the popup. Only the first two
        // elements are read.
        this.location = new int[]{xy[0], xy[1]};
        this.anchor = null;
        return this;
    }

    /** Gap kept from the screen's left and right edges (x) and between anchor and popup (y), in px. */
    public Popup setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        return this;
    }

    public Popup setOffset(int offset) {
        return setOffset(offset, offset);
    }

    /** Padding between the panel's edge and the content, in px. */
    public Popup setMargin(int x, int y) {
        this.marginX = x;
        this.marginY = y;
        return this;
    }

    public Popup setArrowSize(int width, int height) {
        this.arrowWidth = width;
        this.arrowHeight = height;
        return this;
    }

    public Popup setShowAnimation(int durationMs, float fromScale, float toScale) {
        this.enterDuration = durationMs;
        this.enterFromScale = fromScale;
        this.enterToScale = toScale;
        return this;
    }

    public Popup setEnterAnimation(int durationMs, float fromScale, float toScale) {
        return setShowAnimation(durationMs, fromScale, toScale);
    }

    public Popup setDismissAnimation(int durationMs, float fromScale, float toScale) {
        this.exitDuration = durationMs;
        this.exitFromScale = fromScale;
        this.exitToScale = toScale;
        return this;
    }

    public Popup setExitAnimation(int durationMs, float fromScale, float toScale) {
        return setDismissAnimation(durationMs, fromScale, toScale);
    }

    /** Window animation style; 0 means none. */
    public Popup setAnimationStyle(int style) {
        this.animationStyle = style;
        return this;
    }

    public Popup setDismissOnTouchOutside(boolean dismiss) {
        this.dismissOnTouchOutside = dismiss;
        return this;
    }

    public Popup setDismissOnOutsideTouch(boolean dismiss) {
        return setDismissOnTouchOutside(dismiss);
    }

    public Popup setCancelOnTouchOutside(boolean dismiss) {
        return setDismissOnTouchOutside(dismiss);
    }

    /** Whether a tap on the popup itself (not on a control in it) closes it. */
    public Popup setCancelOnTouchInside(boolean dismiss) {
        this.dismissOnTouchInside = dismiss;
        return this;
    }

    /** A popup that is not focusable lets touches outside it through to the screen below. */
    public Popup setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public Popup setOnShowListener(OnPopupShowListener listener) {
        this.showListener = listener;
        return this;
    }

    public Popup setOnDismissListener(OnPopupDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Popup build() {
        return show();
    }

    public Popup show() {
        // A second show() while the popup is visible does nothing. Otherwise a new dialog and
        // frame replace any earlier ones.
        if (dialog != null && dialog.isShowing()) {
            return this;
        }
        dialog = new Dialog(activity, android.R.style.Theme_Panel) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Outside touches arrive as ACTION_OUTSIDE for a non-focusable popup, or as
                // ACTION_DOWN with coordinates beyond the window otherwise; isOutside accepts
                // both.
                if (dismissOnTouchOutside && isOutside(event)) {
                    Popup.this.dismiss();
                    return true;
                }
                return super.onTouchEvent(event);
            }

            @Override
            public void onBackPressed() {
                // Back goes through dismiss() so the exit animation still plays.
                Popup.this.dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The platform's own outside cancel is off, because it would close the dialog without the
        // exit animation; onTouchEvent handles outside taps instead.
        dialog.setCanceledOnTouchOutside(false);

        // With no parent, the layout's root params are ignored; place() sizes the window to wrap
        // its content.
        frame = LayoutInflater.from(activity).inflate(R.layout.popup_anchored, null, false);
        frame.setBackgroundColor(frameColor);
        LinearLayout content = (LinearLayout) frame.findViewById(R.id.llContent);
        GradientDrawable panel = new GradientDrawable();
        panel.setCornerRadius(CORNER_RADIUS_DP * activity.getResources().getDisplayMetrics().density);
        panel.setColor(panelColor);
        content.setBackground(panel);
        // marginX pads left and right, marginY top and bottom, inside the rounded background.
        content.setPadding(marginX, marginY, marginX, marginY);
        if (contentView != null) {
            // addView throws if the content view already has a parent, so the same view can't be
            // shown in two popups at once.
            content.addView(contentView);
        }
        if (dismissOnTouchInside) {
            // The listener is on the frame only; a child that handles its own clicks consumes
            // them, so using controls in the content doesn't close the popup.
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        dialog.setContentView(frame);

        Window window = dialog.getWindow();
        // The transparent window background leaves only the frame and panel colours visible, and
        // clearing the dim keeps the screen behind unchanged.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // NO_LIMITS lets the screen coordinates from place() put the window anywhere, without
        // clipping to the decor insets.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (!focusable) {
            // WATCH_OUTSIDE_TOUCH makes the system send ACTION_OUTSIDE, so outside taps can still
            // close a popup that lets touches through.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        if (animationStyle >= 0) {
            window.setWindowAnimations(animationStyle);
        }
        // Must come after setContentView, because place() measures the inflated frame and sets the
        // arrow on it.
        place(window);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (enterDuration > 0) {
                    frame.setScaleX(enterFromScale);
                    frame.setScaleY(enterFromScale);
                    // Scales about the pivot place() set. For example, 0.8 to 1 grows the popup
                    // out of the arrow towards its full size.
                    frame.animate().scaleX(enterToScale).scaleY(enterToScale).setDuration(enterDuration).setListener(null);
                }
                if (showListener != null) {
                    showListener.onShow();
                    showListener.onShown();
                    showListener.onPopupShown();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs on every close path: dismiss(), back, or a direct dismiss through
                // getDialog().
                dismissing = false;
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                    dismissListener.onDismissed();
                    dismissListener.onPopupDismissed();
                }
            }
        });
        dismissing = false;
        dialog.show();
        return this;
    }

    /** Closes the popup, after its exit animation when it has one. */
    public void dismiss() {
        if (dialog == null || !dialog.isShowing() || dismissing) {
            return;
        }
        // With no exit animation, the dialog closes at once.
        if (exitDuration <= 0) {
            dialog.dismiss();
            return;
        }
        dismissing = true;
        // Stops a still-running enter animation, so the exit starts from exitFromScale.
        frame.animate().cancel();
        frame.setScaleX(exitFromScale);
        frame.setScaleY(exitFromScale);
        frame.animate().scaleX(exitToScale).scaleY(exitToScale).setDuration(exitDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the listener keeps a later animation on this frame from running
                        // the close again.
                        frame.animate().setListener(null);
                        // The dialog may have been closed another way while the animation ran.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    private boolean isOutside(MotionEvent event) {
        // This action arrives only with WATCH_OUTSIDE_TOUCH, which show() sets for non-focusable
        // popups.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        View decor = dialog.getWindow().getDecorView();
        // Event coordinates are relative to the window, so a negative value or one past the
        // decor's size lies outside it.
        return event.getX() < 0 || event.getY() < 0 || event.getX() > decor.getWidth() || event.getY() > decor.getHeight();
    }

    /**
     * Puts the window next to the anchor: centred on it horizontally within the screen, above or
     * below it, with the arrow under the anchor's centre. Without an anchor the popup is centred.
     */
    private void place(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (anchor == null && location == null) {
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            return;
        }

        int anchorCenterX;
        int anchorTop;
        int anchorBottom;
        if (anchor != null) {
            int[] xy = new int[2];
            anchor.getLocationOnScreen(xy);
            // The anchor's horizontal centre on screen; for example, left 100 and width 60 give
            // 130.
            anchorCenterX = xy[0] + anchor.getWidth() / 2;
            anchorTop = xy[1];
            anchorBottom = xy[1] + anchor.getHeight();
        } else {
            anchorCenterX = location[0];
            anchorTop = location[1];
            // A point anchor has no height, so the popup's top and bottom edges are measured from
            // the same y.
            anchorBottom = location[1];
        }

        // Side 0 puts the arrow on the panel's bottom edge, pointing down at the anchor. Any other
        // value is treated as below, with the arrow on top pointing up.
        View arrow = frame.findViewById(side == 0 ? R.id.popupArrowBottom : R.id.popupArrowTop);
        // The arrow is sized, drawn and shown only when both sizes are positive; otherwise it
        // keeps the layout's visibility.
        if (arrowWidth > 0 && arrowHeight > 0) {
            LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
            arrowParams.width = arrowWidth;
            arrowParams.height = arrowHeight;
            arrow.setBackground(arrowDrawable(side == 0));
            arrow.setVisibility(View.VISIBLE);
        }

        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The width limit keeps offsetX clear on both sides, for example 1080 − 2 × 20 = 1040.
        // max(0) avoids a negative limit when the offsets exceed the screen.
        int available = Math.max(0, screen.widthPixels - 2 * offsetX);
        frame.measure(View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
        int width = frame.getMeasuredWidth();
        int height = frame.getMeasuredHeight();

        int x = anchorCenterX - width / 2;
        // Centred on the anchor, then held inside the margins. For example, centre 1000, width
        // 300, screen 1080 and offset 20 give 850, clamped to 1080 − 20 − 300 = 760.
        x = Math.max(offsetX, Math.min(x, screen.widthPixels - offsetX - width));
        // When the panel is wider than the space between the margins, the bound above goes
        // negative, and this keeps the window at the screen's left edge.
        x = Math.max(0, x);
        // Above the anchor, y is anchorTop − offsetY − height; for example, 500 − 10 − 200 = 290.
        // Below, the popup starts offsetY under the anchor, and the result is then kept on screen.
        int y = side == 0 ? anchorTop - offsetY - height : anchorBottom + offsetY;
        y = Math.max(0, Math.min(y, screen.heightPixels - height));

        int arrowLeft = 0;
        if (arrow.getVisibility() == View.VISIBLE) {
            // The arrow's left edge inside the panel, so it points at the anchor's centre. For
            // example, 1000 − 760 − 20/2 = 230, kept between 0 and width − arrowWidth.
            arrowLeft = Math.max(0, Math.min(anchorCenterX - x - arrowWidth / 2, width - arrowWidth));
            ((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin = arrowLeft;
        }
        // The pivot sits at the arrow's centre, or the panel's centre without an arrow, and on the
        // edge facing the anchor, so the popup scales from and towards the anchor.
        frame.setPivotX(arrow.getVisibility() == View.VISIBLE ? arrowLeft + arrowWidth / 2f : width / 2f);
        frame.setPivotY(side == 0 ? height : 0);

        // TOP|LEFT makes params.x and params.y offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        window.setAttributes(params);
    }

    /** A triangle pointing down (towards an anchor below the panel) or up. */
    private ShapeDrawable arrowDrawable(boolean pointingDown) {
        Path path = new Path();
        if (pointingDown) {
            path.moveTo(0, 0);
            path.lineTo(arrowWidth, 0);
            path.lineTo(arrowWidth / 2f, arrowHeight);
        } else {
            path.moveTo(0, arrowHeight);
            path.lineTo(arrowWidth, arrowHeight);
            path.lineTo(arrowWidth / 2f, 0);
        }
        path.close();
        // The shape's reference size equals the arrow's, so the path draws at full size when the
        // arrow view is arrowWidth by arrowHeight.
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, arrowWidth, arrowHeight));
        drawable.getPaint().setColor(arrowColor != null ? arrowColor : panelColor);
        return drawable;
    }
}
