package com.fennolor.apps.avatarconnect.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs above a view pager, one a page, with the page's title. Tapping a tab shows its
 * page, and the tab of the page shown is marked: its title takes the colour the adapter gives for
 * a selected tab when the adapter is a TextTabProvider.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** An adapter that colours its tabs' titles. */
	public interface TextTabProvider {
		int getPageTitleColor(int position, boolean selected);
	}

	private final LinearLayout tabsContainer;

	private ViewPagerChild pager = null;

	private ViewPager.OnPageChangeListener delegatePageListener = null;

	private ViewPager.OnPageChangeListener pageListener = null;

	private int tabMinWidth = 0;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Shows the tabs of the pager's pages, and follows the pager from now on. */
	public void setViewPager(ViewPagerChild pager) {
		if (this.pager != null && pageListener != null) {
			this.pager.removeOnPageChangeListener(pageListener);
		}
		this.pager = pager;
		pageListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (delegatePageListener != null) {
					delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				updateTabs();
				if (delegatePageListener != null) {
					delegatePageListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegatePageListener != null) {
					delegatePageListener.onPageScrollStateChanged(state);
				}
			}
		};
		pager.addOnPageChangeListener(pageListener);
		notifyPageTabsChanged();
	}

	/** The listener that hears of the pager's page changes through the strip. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegatePageListener = listener;
	}

	/** The least width of a tab, in pixels. */
	public void setTabMinWidth(int width) {
		tabMinWidth = width;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setMinimumWidth(width);
		}
	}

	/** Builds the tabs again from the pager's adapter: its page count and titles. */
	public void notifyPageTabsChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setMinimumWidth(tabMinWidth);
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		updateTabs();
	}

	/** Marks the tab of the page shown. */
	private void updateTabs() {
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			boolean selected = i == pager.getCurrentItem();
			tab.setSelected(selected);
			if (adapter instanceof TextTabProvider) {
				tab.setTextColor(((TextTabProvider) adapter).getPageTitleColor(i, selected));
			}
		}
	}

	// home group:
	/** An adapter that gives its tabs icons: the icon of a page, selected or not, and whether the page shows one. */
	public interface IconTabProvider {
		int getPageIconResId(int index, boolean isSelected);

		boolean isPageIconOn(int position);
	}
}
