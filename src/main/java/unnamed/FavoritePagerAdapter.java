package unnamed;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over favorite works; fragments are cached by position on first request.
 */
public class FavoritePagerAdapter extends ItemPagerAdapter {

    private final ArrayList<FavoriteWork> works;

    private Fragment currentFragment;

    private long baseId = 0;

    public FavoritePagerAdapter(FragmentManagerBase fm, ArrayList<FavoriteWork> works) {
        super(fm);
        this.works = works;
    }

    public FavoriteWork getWork(int position) {
        return works.get(position);
    }

    @Override
    public Fragment a(int position) {
        BaseFragment fragment = getItem(position);

        if (fragment == null) {
            fragment = FavoritePhotoFragment.newInstance(position, works.get(position));
            setItem(position, fragment);
        }

        return fragment;
    }

    @Override
    public int b() {
        return works.size();
    }

    @Override
    public int a(Object object) {
        // POSITION_NONE: pages are always recreated
        return -2;
    }

    /**
     * Unlike TrendingPagerAdapter, baseId is never changed here, so ids equal positions.
     */
    @Override
    public long b(int position) {
        // give an ID different from position when position has been changed
        return baseId + position;
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            currentFragment = (Fragment) object;
        }
        super.b(container, position, object);
    }

    /**
     * Get the current fragment
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
