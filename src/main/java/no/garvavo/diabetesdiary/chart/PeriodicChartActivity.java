/*
 * Shows the daily and weekly periodic charts as two action-bar tabs over a ViewPager, with a help
 * menu item that opens an image tutorial. setupActionBar creates a TabsAdapter that keeps the
 * selected tab and the pager page in step. Each tab's tag string becomes the TYPE argument of its
 * page fragment, which uses it to pick one of its two charts; PeriodicChartFragment does the
 * drawing.
 */
package no.garvavo.diabetesdiary.chart;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.appcompat.app.ActionBar.TabListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.tailoring.tools.DialogTutorial;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

public class PeriodicChartActivity extends AppCompatActivity {

	private final Map<Integer, Integer> mHelpViewMapping = new HashMap<Integer, Integer>() {
		{
			put(R.id.chart_periodic_layout, R.id.chart_periodic_layout_help);
		}
	};

	/**
	 * Raw padding value; setupCharts passes it through UnitTools.bgValOut and rounds it before
	 * giving it to both chart builders.
	 */
	private static final int DEFAULT_PADDING_Y = 72;
	/**
	 * Key of the fragment argument that holds the tab tag, "daily" or "weekly".
	 */
	public static final String TYPE = "type";

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((DiabetesDiaryApplication) getApplication()).trackScreenView(getClass().getName(), getClass().getName());
		setContentView(R.layout.chart_periodic_view_help_wrapper);
		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu_chart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId) {
		// The help item shows the tutorial, and every item, this one included, then goes on to the
		// superclass handler.
		case R.id.menu_help:
			showTutorial();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showTutorial() {
		// The tutorial is marked done for this activity before the dialog is shown, so it counts
		// as seen even if it is dismissed at once.
		PreferenceManager.setTutorialActivityDone(this, PeriodicChartActivity.class.getName(), true);
		String tutorialTitle = getString(R.string.tail_tut_tutorial) + " " + getString(R.string.tail_tut_graph_period_title);
		List<Integer> imageList = new ArrayList<>();
		imageList.add(R.drawable.tutorial_period);
		new DialogTutorial(this, imageList, tutorialTitle).show();
	}

	/**
	 * Links tabs and pager both ways: picking a tab moves the pager, and settling on a page
	 * selects the matching tab. The page count comes from the action bar, so the tabs are the only
	 * list of pages.
	 */
	private static class TabsAdapter extends FragmentPagerAdapter implements TabListener, OnPageChangeListener {
		PeriodicChartActivity mActivity;
		ViewPager mViewPager;

		public TabsAdapter(PeriodicChartActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mViewPager = pager;
			mActivity = activity;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(Tab tab) {
			mActivity.getSupportActionBar().addTab(tab);
			// getCount reads the action bar's tab count, so the pager must be told the data
			// changed after each tab is added, or it would not know about the new page.
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int index) {
			Bundle args = new Bundle();
			// The tab's tag becomes the fragment's TYPE argument; with the tabs from
			// setupActionBar, index 0 gives "daily" and index 1 gives "weekly".
			args.putString(TYPE, (String) mActivity.getSupportActionBar().getTabAt(index).getTag());
			return Fragment.instantiate(mActivity, MyPeriodicChartFragment.class.getName(), args);
		}

		@Override
		public int getCount() {
			return mActivity.getSupportActionBar().getTabCount();
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			mViewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onPageScrollStateChanged(int pagerState) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mActivity.getSupportActionBar().setSelectedNavigationItem(position);
		}
	}

	/**
	 * Page fragment that builds both charts in onCreate and returns the one named by its TYPE
	 * argument.
	 */
	public static class MyPeriodicChartFragment extends PeriodicChartFragment {
		PeriodicChart mWeeklyChart;
		PeriodicChart mDailyChart;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setupCharts();
		}

		@Override
		protected PeriodicChart getChart() {
			// Only the tags "daily" and "weekly" map to a chart; any other value yields null.
			String type = getArguments().getString(TYPE);
			if ("daily".equals(type))
				return mDailyChart;
			else if ("weekly".equals(type))
				return mWeeklyChart;
			else
				return null;
		}

		private void setupCharts() {
			// The first period in the list feeds the daily chart and the second feeds the weekly
			// one; a list with fewer than two entries makes get throw IndexOutOfBoundsException.
			List<Period> periods = PeriodicChart.getPeriodicDataFromDB(getActivity());

			int paddingY = (int) Math.round(UnitTools.bgValOut(getActivity(), DEFAULT_PADDING_Y));

			mDailyChart = new PeriodicChart.Builder(getActivity()).setPeriod(periods.get(0)).setPaddingY(paddingY).build();

			mWeeklyChart = new PeriodicChart.Builder(getActivity()).setPaddingY(paddingY).setPeriod(periods.get(1)).build();

			mDailyChart.setClickEnabled(false);
			mWeeklyChart.setClickEnabled(false);
		}
	}

	private void setupActionBar() {
		final ActionBar bar = getSupportActionBar();

		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setBackgroundDrawable(this.getResources().getDrawable(Theme.getInstance().getStatusBarDrawable()));

		// The bar is put in tab mode before the tabs are added, and each tab's tag must match a
		// string that getChart checks.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		TabsAdapter tabsAdapter = new TabsAdapter(this, (ViewPager) findViewById(R.id.pager));

		tabsAdapter.addTab(bar.newTab().setText(R.string.dailyperiod).setTabListener(tabsAdapter).setTag("daily"));

		tabsAdapter.addTab(bar.newTab().setText(R.string.weeklyperiod).setTabListener(tabsAdapter).setTag("weekly"));

		((ViewPager) findViewById(R.id.pager)).setCurrentItem(0);
	}
}
