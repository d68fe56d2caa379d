/*
 * Pages through a list of favorite works with one fragment per entry. Each page's fragment is
 * built on its first request and kept in the base adapter's store for reuse. The adapter also
 * records the fragment the pager last marked as primary, so callers can reach the visible page.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.ArrayList;
import android.support.v4.app.FragmentManager;

public class FavoritePagerAdapter extends ItemPagerAdapter {

    private final ArrayList<FavoriteWork> works;

    private Fragment currentFragment;

    private long baseId = 0;

    public FavoritePagerAdapter(FragmentManager fm, ArrayList<FavoriteWork> works) {
        super(fm);
        this.works = works;
    }

    public FavoriteWork getWork(int position) {
        return works.get(position);
    }

    @Override
    public Fragment createItem(int position) {
        // A fragment stored earlier for this position is returned as is; only a missing one is
        // built and stored.
        BaseFragment fragment = getItem(position);

        if (fragment == null) {
            fragment = FavoritePhotoFragment.newInstance(position, works.get(position));
            setItem(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are always recreated
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // give an ID different from position when position has been changed
        return baseId + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            // The pager passes its primary page here; getCurrentFragment returns the last one
            // recorded.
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
}
