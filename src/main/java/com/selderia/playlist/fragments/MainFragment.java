/*
 * Hosts a three-page ViewPager with a TabPageIndicator, whose pages GoogleMusicAdapter builds
 * through the child fragment manager. The adapter keeps each page's live fragment in mFragments
 * and creates the default ones lazily in getItem. update swaps the fragment on the visible page
 * and can push the displaced one, with its page number, onto mBackFragments and mBackPages. onBack
 * pops that stack first and otherwise steps the pager one page left. It returns false only on the
 * first page with nothing to pop. Because getItemPosition returns POSITION_NONE,
 * notifyDataSetChanged makes the pager re-request every page.
 */
package com.selderia.playlist.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.selderia.playlist.MainActivity;
import com.selderia.playlist.R;
import com.selderia.playlist.utils.Statics;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainFragment extends Fragment {
    
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, MainFragment.TabInfo>();
    
    /**
     * Set by setCurTab and by every getItem call, so it holds the page most recently built; since
     * ViewPager also builds neighbouring pages, it can differ from the visible one.
     */
    int index = 0;
    public int getCurTab() {
    	return index;
    }
    
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }
    
    public class TabInfo {
        public Fragment fragment;
        public TextView tvCount;
        public TabInfo(String tag, Class<?> clazz, Bundle args) {
        }
    }
    
    private List<Fragment> mFragments;
    /**
     * Stack of fragments displaced by update with pushPrevious; the adapter constructor seeds it
     * with three nulls, and back treats a null top entry as an empty stack.
     */
    private List<Fragment> mBackFragments;
    /** The page that each fragment kept in mBackFragments, after its three nulls, came from. */
    private List<Integer> mBackPages;

    GoogleMusicAdapter adapter;
    TabPageIndicator indicator;
    ViewPager pager;
    
    private static final String[] CONTENT = new String[] { "Followings", "Followers", "Playlists" };
    public static final int FIRST_PAGE = 0;
    public static final int SECOND_PAGE = 1;
    public static final int THIRD_PAGE = 2; 
    
    private ViewPager mViewPager;
    
    /**
     * Returns null for a position past the end of mFragments, and an empty slot is filled by the
     * adapter's getItem. Needs onViewCreated to have run, since creating the adapter creates
     * mFragments.
     */
    public Fragment getTab(int position) {
    	if (mFragments.size() > position) {
    		Fragment fragment = mFragments.get(position);
    		if (fragment == null) {
    			fragment = adapter.getItem(position);
    		}
    		return fragment;
    	}
    	return null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	if(getActivity()!=null ) {
        // The child fragment manager ties page fragments to this fragment's lifecycle. Creating
        // the adapter also creates mFragments and the back lists that getTab, update and onBack
        // use.
        adapter = new GoogleMusicAdapter(getChildFragmentManager());
        pager = (ViewPager)view.findViewById(R.id.pager);        
        mViewPager = pager;
        pager.setAdapter(adapter);
        indicator = (TabPageIndicator)view.findViewById(R.id.indicator);        
        indicator.setContext(getActivity());
        indicator.setViewPager(pager);
	    }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {    
        super.onDestroy();
    }
    
	@Override
	public void onResume() {
		// The share action is hidden on every resume; PlaylistArtistsFragment shows it again in
		// its own onResume for users that qualify. The cast assumes the host is MainActivity.
		super.onResume();
		((MainActivity)getActivity()).hideShareAction();
	}
	
    public HashMap<String, TabInfo> getMapTabInfo() {
		return mapTabInfo;
	}
    
    @Override
    public void onDestroyView() {
        
        if (getView() != null && getView().getParent() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        super.onDestroyView();
    }
    
    public void setCurTab(int curTab) {
    	index = curTab;
    	if (mViewPager != null) {
    		mViewPager.setCurrentItem(curTab);
    	}
    }
    
    public void update(Fragment fragment, boolean pushPrevious) {
    	Log.e("check","Current position is : "+pager.getCurrentItem() +".. Index is : "+index);
    	adapter.replace(pager.getCurrentItem(), fragment, pushPrevious);
    }
    public boolean onBack() {
    	// Replaced fragments are restored before any page change. Example: on the third page after
    	// one pushed update, back restores the old fragment, the next back goes to the second
    	// page, the next to the first, and a fourth returns false.
    	if( adapter.back()) return true;
    	
    	int currentPage = pager.getCurrentItem();
		if(currentPage == THIRD_PAGE) {
			pager.setCurrentItem(SECOND_PAGE);
			return true;
		}
		if(currentPage == SECOND_PAGE)  {
			pager.setCurrentItem(FIRST_PAGE);
			return true;
		}
    	return false;
    }
    
    class GoogleMusicAdapter extends FragmentStatePagerAdapter {
    	FragmentManager mFragmentManager;
        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
            this.mFragmentManager = fm;
            mFragments = new ArrayList<Fragment>() {};
            mBackFragments = new ArrayList<Fragment>() {};
            mBackPages = new ArrayList<Integer>();
            // One slot per page in mFragments, filled later by getItem; the three nulls in
            // mBackFragments sit beneath every pushed fragment.
            for ( int i = 0; i < 3; i++) {
            	mFragments.add(null);
            	mBackFragments.add(null);
            }
        }
        /**
         * Replace the page on fragments, optionally keeping the original fragment on the back stack
         * @param position the index of the page to replace
         * @param fragment the new fragment to add to the page
         */
        public void replace(int position, Fragment fragment, boolean pushPrevious) {
        	// Makes sure all three page slots hold a fragment before the old one is read; getItem
        	// fills any empty slot in place.
        	if ( (mFragments.get(FIRST_PAGE) == null) || (mFragments.get(SECOND_PAGE) == null) || (mFragments.get(THIRD_PAGE) == null) ) {
            	mFragments.add(getItem(FIRST_PAGE));
            	mFragments.add(getItem(SECOND_PAGE));
            	mFragments.add(getItem(THIRD_PAGE));
            }
        	final Fragment old_fragment = mFragments.get(position);
        	if(old_fragment != null) {
        	    if(pushPrevious) {
        		    mBackFragments.add(old_fragment);
        		    mBackPages.add(position);
        	    }
                mFragments.set(position, fragment);
                // With getItemPosition returning POSITION_NONE, this makes the pager drop its
                // pages and fetch them again, so the new fragment is shown.
                notifyDataSetChanged();
        	}
        }
        
        public boolean back() {
        	if(mBackFragments.size()>0) {
        		final Fragment fragment = mBackFragments.get(mBackFragments.size() - 1);
        		if(fragment != null) {
        		   // Back onto the page it came from. Passing false keeps the restored fragment's
        		   // predecessor out of the back list.
        		   replace(mBackPages.remove(mBackPages.size() - 1), fragment, false);
        		   // replace was called with false, so nothing was pushed and the stack shrinks by
        		   // one. Example: [null, null, null, A] with pages [1] becomes [null, null, null]
        		   // with pages [].
        		   mBackFragments.remove(fragment);
        		   return true;
        		}
        	}
        	return false;
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
        @Override
        public Fragment getItem(int position) {
        	index = position;
        	Log.e("check","Current position is : "+pager.getCurrentItem() +".. Index is : "+index);
        	// Each slot is created once; later calls return the stored fragment, including one
        	// placed there by replace.
        	if (mFragments.get(position) == null) {
	        	switch(position) {
	            	case FIRST_PAGE:
	            	{
	            		mFragments.set(FIRST_PAGE, new YouFollowFragment());
	            		break;
	            	}
	            	case SECOND_PAGE: 
	            	{
	        			mFragments.set(SECOND_PAGE, new FollowYouFragment());
	            		break;
	            	}
	            	case THIRD_PAGE:
	            	{
	            		PlaylistFragment playlistFragment = new PlaylistFragment();
	            		playlistFragment.setUser(Statics.getCurrentUser());                		
	            		mFragments.set(THIRD_PAGE, playlistFragment);
	            		break;
	            	}
	        	}        	
        	}
        	return mFragments.get(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position % CONTENT.length];
        }
        @Override
        public int getCount() {
            return CONTENT.length;
        }
        /**
         * The empty body skips the base class's restore of saved page state, so pages come only
         * from mFragments and getItem.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
}
