/*
 * Pages one fragment per TrendingWork in a list owned by the caller, creating each fragment on
 * demand and caching it through the base class's item slots. It also keeps the fragment last made
 * primary and can move every item id to a value not used before.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.ArrayList;
import android.support.v4.app.FragmentManager;

public class WorkPagerAdapter extends ItemPagerAdapter {
    private Fragment primaryFragment;
    private long idOffset = 0;
    private final ArrayList<TrendingWork> works;

    public WorkPagerAdapter(FragmentManager fm, ArrayList<TrendingWork> works) {
        super(fm);
        this.works = works;
    }

    public TrendingWork getWork(int position) {
        return works.get(position);
    }

    @Override
    public Fragment createItem(int position) {
        // Reuses the fragment stored for this position and only creates and stores one the first
        // time.
        BaseFragment fragment = getItem(position);
        if (fragment == null) {
            fragment = TrendingWorkFragment.newInstance(position, works.get(position));
            setItem(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public int getItemPosition(Object item) {
        // Every page is recreated when the data changes
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // Ids start at the offset, so after a shift no position repeats an earlier id.
        return idOffset + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getPrimaryItem() != object) {
            // Keeps the page currently shown as primary.
            this.primaryFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getPrimaryItem() {
        return primaryFragment;
    }

    // Shifts all item ids past the current ones so that every page gets a new id
    public void shiftItemIds(int offset) {
        // For example, with 5 pages and offset 0, ids 0 to 4 become 5 to 9, none of them matching
        // an earlier id.
        idOffset += getCount() + offset;
        reset();
    }
}
