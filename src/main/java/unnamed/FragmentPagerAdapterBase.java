/*
 * Keeps a pager's pages as fragments in one fragment manager. It batches each update's attaches,
 * adds, detaches and removals into a single transaction, which finishUpdate commits.
 * instantiateItem reuses the fragment found under a position's tag, unless reset() has just queued
 * it for removal; in that case createItem makes a new one. destroyItem only detaches, so a page's
 * fragment survives leaving the screen. removedPages links reset() to both callbacks until the
 * commit clears it, and the transaction any of these methods opens is committed at the end of the
 * pager's update.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * A FragmentPagerAdapter whose pages are made by {@link #createItem(int)} (so that a subclass may use
 * getItem(int) to look a stored page up), and which can drop every page it has made with
 * {@link #reset()}, for when the item ids or the page count change.
 */
public abstract class FragmentPagerAdapterBase extends FragmentPagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * The pending transaction. Whichever method first needs it opens it, and it returns to null
     * once finishUpdate commits it.
     */
    private FragmentTransaction transaction = null;
    /**
     * Set by setPrimaryItem. Every other page this adapter shows gets its menu and user-visible
     * hint turned off.
     */
    private Fragment primaryItem = null;
    /** Pages this adapter has put into the fragment manager. */
    private final LinkedHashSet<Fragment> pages = new LinkedHashSet<>();
    /** Pages reset() removed in the pending transaction. */
    private final HashSet<Fragment> removedPages = new HashSet<>();

    public FragmentPagerAdapterBase(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    /**
     * Makes the page for a position. Adapters whose getItem(int) makes the page need not override
     * this; adapters whose getItem(int) looks a stored page up put their factory here.
     */
    public Fragment createItem(int position) {
        return getItem(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), getItemId(position));
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // Until the commit runs, a fragment that reset() removed is still found by its tag, so it
        // must not be attached again. A new page is added under the same tag, after the removal in
        // the same transaction.
        if (fragment != null && !removedPages.contains(fragment)) {
            transaction.attach(fragment);
        } else {
            fragment = createItem(position);
            transaction.add(container.getId(), fragment, name);
        }
        // A set keeps each fragment once, so attaching a page seen before adds no duplicate.
        pages.add(fragment);
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A page that reset() queued for removal is already leaving, and detaching it would add a
        // second operation on the same fragment.
        if (removedPages.contains(object)) {
            return;
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Remembered so instantiateItem leaves this page's hints alone and reset() can drop it.
        primaryItem = (Fragment) object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (transaction != null) {
            // The commit runs at once, so the fragments are in the manager before the pager asks
            // again. Allowing state loss keeps an update after the state is saved from throwing.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
        // Safe to forget only now: once the removals have run, findFragmentByTag no longer returns
        // those fragments.
        removedPages.clear();
    }

    /**
     * Removes every page made so far (in the transaction the pager's next update commits) and tells
     * the pager its data changed, so each position gets a fresh page.
     */
    public void reset() {
        if (!pages.isEmpty()) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            for (Fragment page : pages) {
                transaction.remove(page);
                removedPages.add(page);
            }
            pages.clear();
        }
        // A removed primary page must not stay primary, or instantiateItem would leave its
        // replacement visible to the menu.
        if (removedPages.contains(primaryItem)) {
            primaryItem = null;
        }
        // Makes the pager run a new update, whose finishUpdate commits the queued removals.
        notifyDataSetChanged();
    }

    /** The tag FragmentPagerAdapter gives a page, so pages restored with the activity are found again. */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }
}
