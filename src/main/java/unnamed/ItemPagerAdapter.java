/*
 * Keeps an array with one fragment slot per page and passes lifecycle calls (resume, start, pause,
 * stop, detach, recycle) to the fragment stored at a position. reset drops the array, and the next
 * getItem or setItem builds a new one at the current getCount.
 */
package unnamed;

import com.apps.tamilPhotoshop.text.widgets.viewpager.FbbViewPager;
import android.support.v4.app.FragmentManager;

public abstract class ItemPagerAdapter extends FragmentPagerAdapterBase {

	FbbViewPager viewPager;
	protected BaseFragment[] items = null;

	public ItemPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public void reset() {
		// Drops every stored fragment; the array size is then taken from getCount again, so a
		// count that has changed since the array was built is picked up.
		items = null;
		super.reset();
	}

	/**
	 * Each forwarder does nothing when the slot is empty or the position is out of range.
	 */
	public void resumeItem(int position) {
		BaseFragment item = getItem(position);
		if (item != null) {
			item.resume();
		}
	}

	public void startItem(int position) {
		BaseFragment item = getItem(position);
		if (item != null) {
			item.start();
		}
	}

	public void pauseItem(int position) {
		BaseFragment item = getItem(position);
		if (item != null) {
			item.pause();
		}
	}

	public void stopItem(int position) {
		BaseFragment item = getItem(position);
		if (item != null) {
			item.stop();
		}
	}

	public void detachItem(int position) {
		BaseFragment item = getItem(position);
		if (item != null) {
			item.detach();
		}
	}

	public void recycleItem(int position) {
		BaseFragment item = getItem(position);
		if (item != null) {
			item.recycle();
		}
	}
	
	public void setViewPager(FbbViewPager vPage){
		viewPager = vPage;
	}

	// The item array is created lazily, sized by the adapter's count.
	public BaseFragment getItem(int position) {
		if (items == null) {
			items = new BaseFragment[getCount()];
		}
		// With a count of 3, positions 0 to 2 return the stored fragment or null, and -1 or 3
		// return null instead of throwing.
		return (position < items.length
				&& position >= 0) ? items[position] : null;
	}

	public void setItem(int position, BaseFragment item) {
		if (items == null) {
			items = new BaseFragment[getCount()];
		}
		// Unlike getItem, there is no bounds check, so a position outside the array throws
		// ArrayIndexOutOfBoundsException.
		items[position] = item;
	}

}
