/*
 * Wraps AmbilWarnaDialog so that callbacks receive ColorPicker instances and subclasses get hooks.
 * The constructor adapts the listener, then attaches show and dismiss listeners to the underlying
 * dialog. The move overrides call onColorChanged after the superclass has moved its cursor, so the
 * hook runs on the updated selection.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The HSV (optionally with alpha) colour dialog, on the ambilwarna dialog. It reports the chosen
 * colour or the cancel to an {@link OnColorChangedListener}, and gives subclasses hooks for the
 * dialog being shown ({@link #onShow()}), the picked colour changing while it is open
 * ({@link #onColorChanged()}) and the dialog closing ({@link #onClose()}).
 */
public class ColorPicker extends AmbilWarnaDialog {

    public interface OnColorChangedListener {
        void onColorSelected(ColorPicker picker, int color);

        void onCancel(ColorPicker picker);
    }

    /** Passes ambilwarna's ok/cancel on under this class's listener. */
    private static class ListenerAdapter implements OnAmbilWarnaListener {
        private final OnColorChangedListener listener;

        ListenerAdapter(OnColorChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onOk(AmbilWarnaDialog dialog, int color) {
            if (listener != null) {
                // The cast holds because only ColorPicker's constructor creates this adapter, and
                // it hands the adapter to its own superclass.
                listener.onColorSelected((ColorPicker) dialog, color);
            }
        }

        @Override
        public void onCancel(AmbilWarnaDialog dialog) {
            if (listener != null) {
                listener.onCancel((ColorPicker) dialog);
            }
        }
    }

    public ColorPicker(Context context, int color, boolean supportsAlpha, OnColorChangedListener listener) {
        super(context, color, supportsAlpha, new ListenerAdapter(listener));
        // A Dialog holds a single show listener and a single dismiss listener, so a later call to
        // setOnShowListener or setOnDismissListener on getDialog() would replace these and stop
        // the hooks.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ColorPicker.this.onShow();
            }
        });
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A dismissal follows ok, cancel and back alike, so onClose runs once for each
                // close.
                onClose();
            }
        });
    }

    /** Shows the dialog. */
    public void styleColorSquare() {
        // It only calls show(), so the show listener set in the constructor then calls onShow.
        show();
    }

    @Override
    protected void moveCursor() {
        // The superclass runs first, so onColorChanged runs after the cursor and the picked colour
        // have moved.
        super.moveCursor();
        onColorChanged();
    }

    @Override
    protected void moveTarget() {
        super.moveTarget();
        onColorChanged();
    }

    @Override
    protected void moveAlphaCursor() {
        super.moveAlphaCursor();
        onColorChanged();
    }

    /** The dialog is on screen. */
    protected void onShow() {
    }

    /** The picked colour changed while the dialog is open. */
    protected void onColorChanged() {
    }

    /** The dialog closed, with or without a choice. */
    protected void onClose() {
    }
}
