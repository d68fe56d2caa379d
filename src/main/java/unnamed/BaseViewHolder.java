/*
 * Holder base whose only behaviour is logging tagged with the concrete holder class. The set-up
 * methods are empty and the base never calls them, so a holder that needs one calls it in its own
 * constructor after super(itemView).
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the list holders: log helpers and the set-up steps each holder calls itself from its
 * constructor.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), message);
    }

    protected void logMessage(String message) {
        log(message);
    }

    protected void setupHolder() {
    }

    protected void setUp() {
    }

    protected void initView() {
    }

    protected void findViews() {
    }

    protected void bindViews() {
    }
}
