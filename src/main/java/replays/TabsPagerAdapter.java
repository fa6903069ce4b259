package replays;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dralerix.DownloadsFragment;
import dralerix.SearchFragment;

import selmero.LFragment;
import selmero.PFragment;

/**
 * The main screen's pages, in the order its tabs are added: search, downloads, playlists, local
 * music.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Every call builds a new fragment. Indexes outside 0 to 3 get null, and getCount keeps
		// the pager within that range.
		switch (index) {
		case 0:
			return new SearchFragment();
		case 1:
			return new DownloadsFragment();
		case 2:
			return new PFragment();
		case 3:
			return new LFragment();
		}
		return null;
	}

	@Override
	public int getCount() {
		// Must equal the number of cases in getItem.
		return 4;
	}
}
