/*
 * Defines a four-page pager whose pages are FrameLayouts already inflated in this fragment's
 * layout, each filled with a child fragment (Bluetooth, SD, USB, AUX) when the adapter
 * instantiates it. findViews runs from onActivityCreated to cache the pager and the four page
 * frames. The adapter moves those frames between the activity's root layout and the pager as pages
 * are created and destroyed. The page-change listener passes the selected index to bluzManager as
 * a mode, and the transformer scales, fades and shades pages during a swipe. The inner classes
 * reach the fragment through their owner field.
 */
package com.fennolor.apps.avatarconnect;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.IAlarmManager;
import com.fennolor.apps.avatarconnect.widget.PagerSlidingTabStrip;

public class ViewPagerFragment extends Fragment{
	private static final String TAG = "AvatarConnect.ViewPagerFragment";

	private static final int[] pageIds = {
		R.array.array_dialog_normal,
		0,
		0,
		0,
		0,
		R.array.array_dialog_usbinsert,
		0,
	};
    private BluzManager bluzManager;

    /**
     * Page frames from the inflated layout; instantiateItem hands position N-1 the frame
     * pagerViewN, and the same frame is reused each time that page comes back.
     */
    private FrameLayout pagerView1 = null;
	private FrameLayout pagerView2 = null;
	private FrameLayout pagerView3 = null;
	private FrameLayout pagerView4 = null;

	private FrameLayout bottomBarView = null;
	private TextView bottomBarText = null;
	
	private boolean pagerReady = false;
	private int lastPage = -1;
	public int currentPage = 0;
	
	private IAlarmManager alarmManager = null;
	private boolean scrolling = false;
	
	/**
	 * Tab labels in page order; tabCount is derived from this array, so it is 4.
	 */
	CharSequence[] modeNames = {"Bluetooth","SDCARD","USB", "AUX"};
	int tabCount = modeNames.length;
	
    private PagerSlidingTabStrip tabStrip = null;
    ViewPager viewPager;
    
    /**
     * Returned by getCount; instantiateItem, getPageTitle and getPageIconResId only distinguish
     * positions 0 to 3, so raising this needs new cases there.
     */
    private int pageCount = 4;
    
	Runnable updateRunnable = null;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bluetooth, container, false);
		return rootView;
	}


	/**
	 * Commits a new BluetoothFragment into container main_fragment1, replacing whatever fragment
	 * was there, so every call from instantiateItem creates a fresh instance; the commit runs
	 * asynchronously. The three methods below do the same with their own container and fragment
	 * class.
	 */
	private void addBluetoothPage() {
		Log.error(TAG, "[initMobilePagerView]");
		BluetoothFragment fragment = new BluetoothFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_fragment1, fragment).commit();
	}

	private void addSdPlaybackPage() {
		SDPlaybackFragment fragment = new SDPlaybackFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_fragment2, fragment).commit();
	}

	private void addUsbPlaybackPage() {
		USBPlaybackFragment fragment = new USBPlaybackFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_fragment3, fragment).commit();
	}

	private void addAuxPlaybackPage() {
		AUXPlaybackFragment fragment = new AUXPlaybackFragment();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.main_fragment4, fragment).commit();
	}

    /**
     * Zoom-out effect: a page within one page width of the centre shrinks toward 85% and fades
     * toward 50% opacity, while a page one width or more away is reset to its plain state. It also
     * tints the pager background while a swipe sits between pages.
     */
    public class Transformer implements ViewPager.PageTransformer{
        ViewPagerFragment owner = null;
		@Override
        public void transformPage(View page, float position) {
            final float MIN_SCALE = 0.85f;
            final float MIN_ALPHA = 0.5f;

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            if (position <= -1) { // [-Infinity,-1] // This page is way off-screen to the left.
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
                page.setAlpha(1);
            } else if (position < 1) { // (-1,1)
                // Example: position -0.1 gives scaleFactor max(0.85, 0.9) = 0.9, so hMargin is 5%
                // of the width and vMargin 5% of the height; any |position| of 0.15 or more hits
                // the 0.85 floor.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vMargin = pageHeight * (1 - scaleFactor) / 2;
                float hMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages left of centre shift right and pages right of centre shift left, pulling
                // the shrunken pages toward the middle by their lost horizontal margin less half
                // the vertical one.
                if (position < 0) {
                    page.setTranslationX(hMargin - vMargin / 2);
                } else {
                    page.setTranslationX(-hMargin + vMargin / 2);
                }
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
                // Maps scale 0.85..1 linearly onto alpha 0.5..1; with scaleFactor 0.9 this gives
                // 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
                page.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)));
                // owner must be set before the pager calls transformPage, because it is
                // dereferenced here.
                if (owner.viewPager != null) {
					// shade the pager background, strongest halfway between two pages
					float opacity = Math.min(1f, Math.abs(position));
			        // Folding values above 0.5 back down makes opacity peak halfway between pages:
			        // position 0.7 gives 0.3, the same as position 0.3.
			        if (opacity > 0.5f){
			        	opacity = 1 - opacity;
			        }
			        // Dividing by 0.4 makes alpha reach 0x88 (136) exactly when opacity reaches
			        // 0.4, matching the fixed colour used above that point; opacity 0.1 gives
			        // (int)(0.1 * 136 / 0.4) = 34.
			        final int alpha = (int) (opacity * 0x88 / 0.4f);
			        final Drawable gradient;
			        // Only a page exactly at the centre clears the background. Every page in range
			        // rewrites it, so the last page transformed in a frame decides what the pager
			        // shows.
			        if (position == 0){
			            owner.viewPager.setBackgroundDrawable(null);
			        } else if (opacity > 0.4f){
						gradient = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { Color.TRANSPARENT, Color.argb(0x88, 0, 0, 0),
										Color.argb(0x88, 0, 0, 0) });
						((GradientDrawable) gradient).setGradientCenter(0.5f, 0.2f);
						owner.viewPager.setBackgroundDrawable(gradient);
			        	
			        }else{
						gradient = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { Color.TRANSPARENT, Color.argb(alpha, 0, 0, 0),
										Color.argb(alpha, 0, 0, 0) });
						((GradientDrawable) gradient).setGradientCenter(0.5f, 0.2f);
						owner.viewPager.setBackgroundDrawable(gradient);
	                	
	                }
			        
                }
                
                
            } else { // [1,+Infinity] This page is way off-screen to the right.
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);
                page.setAlpha(1);
            }
        }

    }

	/**
	 * Turns a settled page selection into a device mode through bluzManager; the scroll callbacks
	 * only record the latest position and offset.
	 */
	class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener{
		ViewPagerFragment owner = null;
		private int currentPosition; // the current page
		private float positionOffset; // the position offset of the current page
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			this.positionOffset = positionOffset;
		}

		@Override
		public void onPageSelected(int position) {
			Log.debug(TAG, "[ViewPagerOnPageChangeListener.onPageSelected] "+ position);
			
			// Pages 0 to 3 pass their own index to setMode, and any other index falls back to mode
			// 0, the Bluetooth page. Nothing is sent while bluzManager is null.
			switch(position){
			case 0:
				if (owner.bluzManager != null) {
					owner.bluzManager.setMode(0);
					Log.debug(TAG, "******************************************");
					Log.debug(TAG, "Mode Selected : Bluetooth");
					Log.debug(TAG, "******************************************");
				}
				break;
			case 1:
				if (owner.bluzManager != null) {
					owner.bluzManager.setMode(1);
					Log.debug(TAG, "******************************************");
					Log.debug(TAG, "Mode Selected : SDCARD");
					Log.debug(TAG, "******************************************");
				}
				
				break;
			case 2:
				if (owner.bluzManager != null) {
					owner.bluzManager.setMode(2);
					Log.debug(TAG, "******************************************");
					Log.debug(TAG, "Mode Selected : USB");
					Log.debug(TAG, "******************************************");
				}
				break;
				
			case 3:
				if (owner.bluzManager != null) {
					owner.bluzManager.setMode(3);
					Log.debug(TAG, "******************************************");
					Log.debug(TAG, "Mode Selected : AUX");
					Log.debug(TAG, "******************************************");
				}
				break;
			default:
				if (owner.bluzManager != null) {
					owner.bluzManager.setMode(0);
					Log.debug(TAG, "******************************************");
					Log.debug(TAG, "Mode Selected : Bluetooth");
					Log.debug(TAG, "******************************************");
				}
			}
		}
	
	};
	
	
	/**
	 * Serves the pre-inflated page frames instead of creating views, and supplies tab titles and
	 * icons to PagerSlidingTabStrip. saveState returns null and restoreState ignores its input, so
	 * the adapter keeps no state across recreation.
	 */
	class ViewPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider{
		ViewPagerFragment owner = null;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.debug(TAG, "[ViewPagerAdapter.destroyItem] " + position);
			// Reverses instantiateItem: the frame leaves the pager and is parked, invisible, in
			// the activity's root layout.
			View page = (View) object;
			((ViewPager) container).removeView((View) page);

			// park the page view back in the root layout, hidden
			FrameLayout vFrameLayout = (FrameLayout)(FrameLayout) owner.getActivity().findViewById(R.id.rootview);
			// Undoes the scale, translation and alpha the transformer may have left, so the frame
			// is not distorted when it is shown again.
			if (page != null) {
				page.setTranslationX(0);
				page.setScaleX(1);
				page.setScaleY(1);
				page.setAlpha(1);
				page.setVisibility(View.INVISIBLE);
			}
			// Bringing the pager to the front keeps the parked frame behind it in the root layout.
			if (vFrameLayout != null){
				vFrameLayout.addView(page);
				((ViewPager)container).bringToFront();
			}
		}

		
		@Override
        public int getCount() {
            return owner.pageCount;
        }
		
		@Override
		public float getPageWidth(int position) {
			Log.debug(TAG, "[ViewPagerAdapter.getPageWidth]");
			return 1.0f;
		}

		@Override
		public int getPageIconResId(int index, boolean isSelected) {
			// Indices 2 and 3 share the recording icons, and an index outside 0 to 3 returns 0,
			// meaning no icon resource.
			int iconResource = R.drawable.ic_remote_ast_tab_play_recording_selected;

			if (index == 0)
				iconResource = isSelected ?
						R.drawable.ic_remote_ast_tab_bluetooth_selected : R.drawable.ic_remote_ast_tab_bluetooth_normal;
			else if (index == 1)
				iconResource = isSelected ?
						R.drawable.ic_remote_ast_tab_sdmusic_selected : R.drawable.ic_remote_ast_tab_sdmusic_normal;
			else if (index == 2)
				iconResource = isSelected ? 
						R.drawable.ic_remote_ast_tab_play_recording_selected : R.drawable.ic_remote_ast_tab_play_recording_normal;
            else if (index == 3)
                iconResource = isSelected ?
                        R.drawable.ic_remote_ast_tab_play_recording_selected : R.drawable.ic_remote_ast_tab_play_recording_normal;
           else
				return 0;

			return iconResource;
		}

		@Override
		public boolean isPageIconOn(int position) {
			return true;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		 @Override
	        public CharSequence getPageTitle(int position) {
			 Log.debug(TAG, "[ViewPagerAdapter.getPageTitle]");
	     		// Positions outside 0 to 3 get an empty title.
	     		return position == 0 ? owner.getString(R.string.mobile) : (position == 1 ? owner.getString(R.string.sd_music) :
	     			(position == 2 ? owner.getString(R.string.usb_playback) : (position == 3 ? owner.getString(R.string.aux_playback) : "")));
	     	}
	     	
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			Log.debug(TAG, "[ViewPagerAdapter.restoreState]");
		}

		@Override
		public Parcelable saveState() {
			Log.debug(TAG, "[ViewPagerAdapter.saveState]");
			return null;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			Log.debug(TAG, "[ViewPagerAdapter.setPrimaryItem] " + position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.debug(TAG, "[ViewPagerAdapter.instantiateItem] " + position);
			View view;
			
			// Any position other than 1, 2 or 3 falls to the else branch and gets the Bluetooth
			// page.
			if (position == 3) {
				view = owner.pagerView4;
				owner.addAuxPlaybackPage();
			}else if (position == 2) {
				view = owner.pagerView3;
				owner.addUsbPlaybackPage();
			}else if (position == 1) {
				view = owner.pagerView2;
				owner.addSdPlaybackPage();
			}else{
				view = owner.pagerView1;
				owner.addBluetoothPage();			
			}

			// move the page view from the root layout into the pager
			FrameLayout vFrameLayout = (FrameLayout)(FrameLayout) owner.getActivity().findViewById(R.id.rootview);
			// A view can have only one parent, and addView throws if the view still has one, so
			// the frame is first detached from the root layout where destroyItem parks it. The
			// reset below clears transforms left from an earlier swipe.
			if (vFrameLayout != null) vFrameLayout.removeView(view);
			if (view != null) {
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
				view.setAlpha(1);
				view.setVisibility(View.VISIBLE);
			}
			
			((ViewPager)container).addView(view);
			return view;
		}

		
	}
	
	/**
	 * Calls getView, so it needs the view from onCreateView; onActivityCreated is the caller
	 * shown. A lookup returns null if the layout lacks that id, and these results are stored
	 * without a check.
	 */
	public void findViews() {
		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);

		pagerView1 = (FrameLayout) getView().findViewById(R.id.pagerview1);
		pagerView2 = (FrameLayout) getView().findViewById(R.id.pagerview2);
		pagerView3 = (FrameLayout) getView().findViewById(R.id.pagerview3);
		pagerView4 = (FrameLayout) getView().findViewById(R.id.pagerview4);

		bottomBarView = (FrameLayout) getView().findViewById(R.id.bottombarview);
		bottomBarText = (TextView) getView().findViewById(R.id.bottombar_text);
	}
}
