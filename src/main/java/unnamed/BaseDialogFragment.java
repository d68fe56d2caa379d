/*
 * Shared base for dialogs: log lines tagged with the concrete class name, three state checks, and
 * empty set-up steps that each dialog calls in its own order. Background callbacks use the state
 * checks before they touch views or the host. The checks only read framework state and test
 * getActivity for null first, so they can be called after the host is gone.
 */
package unnamed;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the editor's and pickers' dialogs: the root view holder, log helpers, and the checks
 * asynchronous callbacks make before they touch the dialog's views or host.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** The dialog's root view; two dialogs name it view. */
    protected View rootView;
    /**
     * A second name for the root view; the base class sets neither field.
     */
    protected View view;

    protected void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), message);
    }

    protected void logMessage(String message) {
        log(message);
    }

    protected void logTrace(String message) {
        log(message);
    }

    /** True when the dialog has no view to show a result in (not yet created, or destroyed). */
    public boolean isViewDestroyed() {
        // getActivity is checked first, so a detached dialog returns true without its view being
        // touched. A dialog built only in onCreateDialog, with no view from onCreateView, also
        // counts as destroyed.
        return getActivity() == null || !isAdded() || getView() == null;
    }

    /** True when the dialog is no longer attached to a host. */
    public boolean isFragmentDetached() {
        // Ignores the view, so this can be false while getView() is already null.
        return getActivity() == null || !isAdded() || isDetached();
    }

    /** True when the host activity is gone or finishing. */
    public boolean isHostFinishing() {
        // Does not check isAdded, so a dialog that was already removed from a host that is still
        // running returns false.
        return getActivity() == null || getActivity().isFinishing();
    }

    public boolean isActivityFinishing() {
        return isHostFinishing();
    }

    // Steps each dialog calls itself from onCreateView or onCreateDialog; the base never calls them.

    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // Returns null, so a dialog that calls this without overriding it gets no content view.
        return null;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected void bindViews() {
    }

    protected void findViews() {
    }

    protected void init() {
    }

    protected void initAll() {
    }

    protected void initBackButton() {
    }

    protected void initButtons() {
    }

    protected void initNavigationViews() {
    }

    protected void initRequestManager() {
    }

    protected void initViews() {
    }

    protected void loadData() {
    }

    protected void onInitData() {
    }

    protected void onInitLayout() {
    }

    protected void onPostSetup() {
    }

    protected void onPreSetup() {
    }

    protected void setUp() {
    }

    protected void setUpButtons() {
    }

    protected void setUpContent() {
    }

    protected void setUpViews() {
    }

    protected void setupBackButton() {
    }

    protected void setupListeners() {
    }

    protected void setupTabs() {
    }

    protected void setupViewPager() {
    }

    protected void setupViews() {
    }
}
