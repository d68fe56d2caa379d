package unnamed;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.ArrayList;
import android.support.v4.app.FragmentManager;

/**
 * Pager over the trending works; fragments are created on first request and stored by position.
 */
public class TrendingPagerAdapter extends ItemPagerAdapter {

    private final ArrayList<FeedPost> works;

    private Fragment currentFragment;

    private long baseId = 0;

    public TrendingPagerAdapter(FragmentManager fm, ArrayList<FeedPost> works) {
        super(fm);
        this.works = works;
    }

    public FeedPost getWork(int position) {
        return works.get(position);
    }

    @Override
    public Fragment createItem(int position) {
        BaseFragment fragment = getItem(position);

        if (fragment == null) {
            fragment = WorkPageFragment.newInstance(position, works.get(position));
            setItem(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return works.size();
    }

    /**
     * Returning POSITION_NONE on every notify means no page keeps its identity, so ids from
     * getItemId decide which fragments are reused.
     */
    @Override
    public int getItemPosition(Object object) {
        // Pages are always recreated
        return POSITION_NONE;
    }

    /**
     * Ids are offset by baseId so that after shiftItemIds new pages never reuse an old page's id.
     */
    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            currentFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Get the current fragment
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Shift the ItemId (for notifyDataSetChange) and remove all the fragment
     *
     * @param shift item position to modify (recommmended if else item ids matched with old items
     */
    public void shiftItemIds(int shift) {
        baseId += getCount() + shift;
        reset();
    }
}
