/*
 * Drives the search screen: a button that opens the host activity's search view, a results grid, a
 * progress bar and an offline notice, switched with short animations. runSearch checks
 * connectivity, swaps the visible controls and starts a Search task handed this fragment, and
 * onSearchReturn fills the grid or restores the button. mActivity is shared by every method and
 * must be a MainActivity. It is set on attach and create, and cleared on detach. Keyboard
 * callbacks from outside decide whether the search button comes back.
 */
package dralerix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.solranor.tubdymusic.R;

import weltera.NetworkHelper;
import weltera.Search;

import de.voidplus.soundcloud.Track;

import java.util.ArrayList;

import replays.SearchResultsAdapter;

public class SearchFragment extends Fragment  implements AdapterView.OnItemClickListener {

	/**
	 * Objects, Controls
	 * */
	private ArrayList<Track> videoList;
	/**
	 * Host activity used for view lookups, resources and callbacks. It is null between onDetach
	 * and the next onAttach.
	 */
	private Activity mActivity;
	private GridView gridView;
	private SearchResultsAdapter mAdapter;
	private Button searchButton;
	private ProgressBar searchProgress;
	private RelativeLayout labelInternetDisconnected;
	/**
	 * Set only in onCreateView, so it reflects connectivity when the view was built.
	 * onKeyboardHidden uses it to decide whether the button may reappear.
	 */
	private boolean internetConnected = false;

	public SearchFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container,
				false);

		mActivity = getActivity();
		
		// Keeps this instance across configuration changes, so videoList and mAdapter outlive the
		// recreated views that this method rebuilds.
		setRetainInstance(true);
		
		searchButton = (Button)rootView.findViewById(R.id.searchButton);
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the button expands and focuses the host's SearchView. This cast needs
				// the host to be a MainActivity.
				SearchView view = ((MainActivity)mActivity).mSearchView;
				view.setIconified(false);
				view.requestFocus();
				view.requestFocusFromTouch();
			}
		};
		searchButton.setOnClickListener(click);

		labelInternetDisconnected = (RelativeLayout)rootView.findViewById(R.id.internetDisconnected);
		
		internetConnected = false;

		// When offline at view creation, the disconnected notice is shown at once and the button
		// is hidden.
		if(NetworkHelper.checkOnlineState(getActivity())){
			internetConnected = true;
			Log.d("INTERNET", "SIM");
		}
		else{
			Log.d("INTERNET", "NAO");
			showInternetNotification();
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		
		mActivity = getActivity();		
	}

	public void showProgressBar(){
		// The progress bar and grid are found through the activity rather than rootView, and they
		// may be absent, so each lookup is null-checked before use.
		searchProgress = ((ProgressBar)mActivity.findViewById(R.id.searchProgress));
		if(searchProgress != null){
			
			searchProgress.setVisibility(View.VISIBLE);
			
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.push_up_in);
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// Visibility is set both before the animation and when it starts, so the bar
					// can be seen while it slides in.
					searchProgress.setVisibility(View.VISIBLE);
				}
	
				public void onAnimationEnd(Animation animation) {
				}
	
				public void onAnimationRepeat(Animation animation) {
				}
			});
			searchProgress.startAnimation(animation);
		}
	}	
	
	public void hideProgressBar(){
		searchProgress = ((ProgressBar)mActivity.findViewById(R.id.searchProgress));
		if(searchProgress != null){			
			
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.push_up_out);
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
	
				public void onAnimationEnd(Animation animation) {
					// GONE is applied only when the slide-out finishes; hiding it earlier would
					// cut the animation off.
					searchProgress.setVisibility(View.GONE);
				}
	
				public void onAnimationRepeat(Animation animation) {
				}
			});
			searchProgress.startAnimation(animation);
		}	
	}
	
	public void showSearchButton(){
		
		Animation animation = AnimationUtils.loadAnimation(mActivity,
		R.anim.zoom_in);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				searchButton.setVisibility(View.VISIBLE);
			}
	
			public void onAnimationEnd(Animation animation) {
			}
	
			public void onAnimationRepeat(Animation animation) {
			}
		});
		searchButton.startAnimation(animation);
		
	}
	
	public void hideSearchButton(){
		
		// Skips the zoom-out when the button is already gone, so repeated calls from the keyboard,
		// runSearch and onSearchReturn do not replay it.
		if(searchButton.getVisibility() != View.GONE){
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.zoom_out);
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
		
				public void onAnimationEnd(Animation animation) {
					searchButton.setVisibility(View.GONE);
				}
		
				public void onAnimationRepeat(Animation animation) {
				}
			});
			searchButton.startAnimation(animation);
		}		
	}	
	
	/**
	 * Clears every other state (grid, progress, button) before zooming the notice in, so only the
	 * notice remains on screen.
	 */
	public void showInternetNotification(){
		
		gridView = (GridView)mActivity.findViewById(R.id.searchResults);
		if(gridView!=null){
			gridView.setVisibility(View.GONE);
		}
		
		hideProgressBar();
		hideSearchButton();
					
		Animation animation = AnimationUtils.loadAnimation(mActivity,
		R.anim.zoom_in);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				labelInternetDisconnected.setVisibility(View.VISIBLE);				
			}
	
			public void onAnimationEnd(Animation animation) {
			}
	
			public void onAnimationRepeat(Animation animation) {
			}
		});
		labelInternetDisconnected.startAnimation(animation);
		
	}	
	
	public void hideInternetNotification(){
		
		// Same guard as hideSearchButton: only animates if the notice is currently shown.
		if(labelInternetDisconnected.getVisibility() != View.GONE){
			
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.zoom_out);
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
		
				public void onAnimationEnd(Animation animation) {					
					labelInternetDisconnected.setVisibility(View.GONE);					
				}
		
				public void onAnimationRepeat(Animation animation) {
				}
			});
			labelInternetDisconnected.startAnimation(animation);			
		}		
	}
	
	/**
	 * Runs a search on SoundCloud
	 * @param query - query to be searched
	 */
	public void runSearch(String query){ 				
				
		// Connectivity is checked again on each search, independent of internetConnected.
		if (!NetworkHelper.checkOnlineState(mActivity)) {
			
			showInternetNotification();
		}
		else {
		
			hideInternetNotification();
			gridView = (GridView)mActivity.findViewById(R.id.searchResults);
			
			showProgressBar();	
			
			gridView.setVisibility(View.GONE);
						
			hideSearchButton();
			
			// The Search task receives this fragment through setUi; onSearchReturn is the method
			// that consumes a finished list.
			new Search(query).setUi(this).execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);

		// Save reference of MainActivity
		mActivity = activity;

		((MainActivity)mActivity).setSearchFragment(this);
		// mAdapter exists only after a non-null search result. Before that, the call fails and the
		// empty catch ignores it; afterwards the kept adapter is rebound to the new activity.
		try{
			mAdapter.setActivity(activity);
		}
		catch(Exception e){}
	}

	@Override
	public void onDetach(){
		Log.d("DETACH", ":(");
		super.onDetach();

		// Cleared so the detached activity is not held. A search result arriving after detach is
		// dropped.
		mActivity = null;
	}

	/**
	 * Shows the generated result of SoundCloud search
	 * @param list of SoundCloud tracks 
	 */
	public void onSearchReturn(ArrayList<Track> list){

		// Every step below needs the activity for view lookups and resources.
		if (mActivity == null) {
			return;
		}
		gridView = (GridView)mActivity.findViewById(R.id.searchResults);
		hideProgressBar();
		hideInternetNotification();
		// A null list means nothing was found: a toast is shown and the search button returns. A
		// non-null but empty list takes the else branch and shows an empty grid instead.
		if (list==null) {
			
			String searchFacilNotice = mActivity.getResources().getString(R.string.alert_search_not_found);			
			Toast.makeText(mActivity, searchFacilNotice, Toast.LENGTH_LONG).show();
			gridView.setVisibility(View.GONE);
			showSearchButton();
		}
		else {
			videoList = list;
			// A fresh adapter is built for each result. It is kept in a field so onAttach can
			// point it at a new activity.
			mAdapter = new SearchResultsAdapter(mActivity, SearchFragment.this, videoList);
			
			gridView.setAdapter(null);
			gridView.setAdapter(mAdapter);
			gridView.setVisibility(View.VISIBLE);
			// The fragment handles cell clicks itself and forwards the cell's holder to the
			// activity.
			gridView.setOnItemClickListener(this);
			hideSearchButton();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> gridview, View view, int position, long id) {		
		
		// The tag is set by SearchResultsAdapter on each cell view and carries the holder passed to the details
		// screen.
		final SearchResultsAdapter.ViewHolder vh = (SearchResultsAdapter.ViewHolder)view.getTag();    		
 		((MainActivity)mActivity).showVideoDetails(vh);   
 		
	}
	
	/**
	 * An open keyboard hides the button so it does not cover the typing area.
	 */
	public void onKeyboardShown(){
		hideSearchButton();
	}

	public void onKeyboardHidden(){
		
		// The lookups can return null and mActivity can be null after detach. The empty catch
		// turns any such failure into no change.
		try{
			
			gridView = (GridView)mActivity.findViewById(R.id.searchResults);
			searchProgress = ((ProgressBar)mActivity.findViewById(R.id.searchProgress));
	
			// The button returns only on an idle screen. For example, after a null result the grid
			// and bar are gone, so it reappears; while results are showing or loading, or when
			// offline at creation, it stays hidden.
			if(gridView.getVisibility() != View.VISIBLE && searchProgress.getVisibility() != View.VISIBLE && labelInternetDisconnected.getVisibility() != View.VISIBLE && internetConnected){
				showSearchButton();
			}
		}
		catch(Exception e){
						
		}
	}

}
