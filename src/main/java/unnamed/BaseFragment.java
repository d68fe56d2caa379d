/*
 * Page base that an ItemPagerAdapter drives. Each window call first checks that the page holds a
 * root view under one of its three names, and only then calls the matching hook. Calls that reach
 * a page before it has stored its view are dropped. The host learns that a page is ready through
 * BasePageListener, which ActivityCallbacks implements. onBackPressed is reached only when the
 * host asks the page first.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the pager pages and tab pages. It holds the page's root view, which pages keep and reuse
 * after onDestroyView, and the page window lifecycle an ItemPagerAdapter drives around the current
 * page: resume (current page), start (one before), stop (one after), pause (two before), detach
 * (two after) and recycle (the page that was current before). Each is passed on to its page hook
 * only while the page has a root view.
 */
public abstract class BaseFragment extends Fragment {

    /** The host's side of a page: called when a page has created its view at a position. */
    public interface BasePageListener {
        /**
         * Passes the page and its position, so the host can run the window calls on a page as soon
         * as its view exists.
         */
        void onItemSet(BaseFragment fragment, int position);
    }

    /** The page's root view; some pages name it v or view. */
    protected View rootView;
    protected View v;
    protected View view;

    /** The page's position in its pager. */
    public int position;

    /**
     * Flags a page can set so it skips repeating set-up when its kept root view comes back; the
     * base never reads or writes them.
     */
    protected boolean initialized = false;
    protected boolean viewsInitialized = false;

    /** The root view under whichever name this page keeps it. */
    private View pageRoot() {
        // rootView wins when several names are set, and v is tried before view; null means the
        // page has stored no view under any name.
        if (rootView != null) {
            return rootView;
        }
        return v != null ? v : view;
    }

    // The page window, called by ItemPagerAdapter.

    /** This page became the current one. */
    public void resume() {
        // A null root means the page has not created or stored its view, so the hook would have
        // nothing to update.
        if (pageRoot() != null) {
            onSelected();
        }
    }

    /** This page is the one before the current one: get its image ready. */
    public void start() {
        // Because every window call has this guard, a page that was not ready when the pager moved
        // never gets the missed call from this class.
        if (pageRoot() != null) {
            onPrepareImage();
        }
    }

    /** This page is the one after the current one: get its image ready. */
    public void stop() {
        if (pageRoot() != null) {
            onActivated();
        }
    }

    /** This page is two before the current one: drop an oversized image. */
    public void pause() {
        if (pageRoot() != null) {
            onNearByBeforeFirst();
        }
    }

    /** This page is two after the current one: drop an oversized image. */
    public void detach() {
        if (pageRoot() != null) {
            onNearByAfterFirst();
        }
    }

    /** This page was current and another page is now. */
    public void recycle() {
        if (pageRoot() != null) {
            onUnselected();
        }
    }

    public void onSelected() {
    }

    public void onUnselected() {
    }

    public void onPrepareImage() {
    }

    public void onActivated() {
    }

    public void onNearByBeforeFirst() {
    }

    public void onNearByAfterFirst() {
    }

    /** True when the page has no view to show a result in (not yet created, or destroyed). */
    public boolean isViewDestroyed() {
        // Unlike the window calls, this uses getView(), which the framework clears in
        // onDestroyView even when the page keeps its rootView field.
        return getActivity() == null || !isAdded() || getView() == null;
    }

    public boolean isInactive() {
        return isViewDestroyed();
    }

    /** Back handling of pages the host asks first; false lets the host go back. */
    public boolean onBackPressed() {
        // Returning true means the page has handled the back press and the host must not go back.
        return false;
    }

    public boolean handleBack() {
        return onBackPressed();
    }

    protected void log(String message) {
        AppUtils.logValues(getClass().getSimpleName(), message);
    }

    protected void logMessage(String message) {
        log(message);
    }

    protected void logTrace(String message) {
        log(message);
    }

    // Steps each page calls itself from onCreateView; the base never calls them.

    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    protected void init() {
    }

    protected void initAll() {
    }

    protected void initButtons() {
    }

    protected void initData() {
    }

    protected void initHeader() {
    }

    protected void initViews() {
    }

    protected void initWorkManager() {
    }

    protected void bindViews() {
    }

    protected void bindClickListeners() {
    }

    protected void findViews() {
    }

    protected void findHeader() {
    }

    protected void findCaptionViews() {
    }

    protected void loadData() {
    }

    protected void setup() {
    }

    protected void setupFragment() {
    }

    protected void setupViews() {
    }

    protected void setUpViews() {
    }

    protected void setupCaption() {
    }

    protected void setupRecycler() {
    }

    protected void setupRecyclerView() {
    }

    protected void setUpRecyclerView() {
    }

    protected void setUpGetMoreButton() {
    }

    protected void setupReadMore() {
    }

    protected void setupExtras() {
    }

    protected void setUpListeners() {
    }
}
