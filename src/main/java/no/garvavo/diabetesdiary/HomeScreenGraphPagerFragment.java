/*
 * Hosts a swipeable ViewPager of home-screen glucose charts with a circle page indicator. The list
 * of pages is built once in onCreate from the stored diabetes type and from whether periodic
 * analysis is enabled. GraphPagerAdapter holds that list. Each page item supplies a title, a new
 * chart fragment, and three help-string resource ids. The getCurrentHelp* methods return the help
 * ids for whichever page is on screen, falling back to page 0 when there is no view.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

/**
 * Graph Pager Fragment for the Home Screen.
 */
public class HomeScreenGraphPagerFragment extends Fragment {
    /**
     * Created in onCreate and reused by every view that onCreateView inflates, so onCreate must
     * run first.
     */
    GraphPagerAdapter mGraphPagerAdapter;

    /**
     * One pager page: its title, a factory for its chart fragment, and the string resource ids for
     * its help title and two help subtexts.
     */
    private interface GraphPagerAdapterItem {
        String getTitle();
        Fragment getFragment();
        int getHelpTitleId();
        int getHelpSubtextId();
        int getHelpSubtext2Id();
    }

    private static class GraphPagerAdapter extends FragmentPagerAdapter{
        private List<GraphPagerAdapterItem> mItems;

        public GraphPagerAdapter(FragmentManager fm, List<GraphPagerAdapterItem> items) {
            super(fm);
            // The list is copied, so later changes to the caller's list do not change the pages.
            mItems = new ArrayList<GraphPagerAdapterItem>(items);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the end gives an empty title rather than an exception.
            return (position < mItems.size()) ? mItems.get(position).getTitle() : "";
        }

        @Override
        public Fragment getItem(int i) {
            // Returns a new fragment from the item. FragmentPagerAdapter only calls getItem when
            // it has no existing fragment for that position.
            return (i < mItems.size()) ? mItems.get(i).getFragment() : null;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        /**
         * These three help lookups do no bounds check. The position must lie in 0..getCount()-1,
         * or List.get throws IndexOutOfBoundsException.
         */
        public int getHelpTitleId(int position) {
            return mItems.get(position).getHelpTitleId();
        }

        public int getHelpSubtextId(int position) {
            return mItems.get(position).getHelpSubtextId();
        }

        public int getHelpSubtext2Id(int position) {
            return mItems.get(position).getHelpSubtext2Id();
        }
    }

    /**
     * Pager page for the fasting glucose chart. Unlike the other two items, it is a non-static
     * inner class. Its help ids are the same three that MiniPeriodicPagerItem returns.
     */
    public class FastingGlucosePagerItem implements GraphPagerAdapterItem {
        private final Context mContext;

        public FastingGlucosePagerItem(Context context) {
            mContext = context;
        }

        @Override
        public String getTitle() {
            return mContext.getResources().getString(R.string.fasting_glucose_chart_label);
        }

        @Override
        public Fragment getFragment() {
            return new HomeScreenFastingBloodGlucoseFragment();
        }

        @Override
        public int getHelpTitleId() {
            return R.string.help_home_screen_periodic_chart_container;
        }

        @Override
        public int getHelpSubtextId() {
            return R.string.help_home_screen_periodic_chart_container_subtext;
        }

        @Override
        public int getHelpSubtext2Id() {
            return R.string.help_home_screen_periodic_chart_container_subtext_2;
        }
    }


    /**
     * Pager page for the mini blood glucose chart, with its own help strings for the glucose chart
     * container.
     */
    public static class MiniBloodGlucosePagerItem implements GraphPagerAdapterItem {
        private final Context mContext;

        public MiniBloodGlucosePagerItem(Context context) {
            mContext = context;
        }

        @Override
        public String getTitle() {
            return mContext.getResources().getString(R.string.home_screen_blood_glucose_chart_title);
        }

        @Override
        public Fragment getFragment() {
            return new HomeScreenBloodGlucoseChartFragment();
        }

        @Override
        public int getHelpTitleId() {
            return R.string.help_home_screen_glucose_chart_container;
        }

        @Override
        public int getHelpSubtextId() {
            return R.string.help_home_screen_glucose_chart_container_subtext;
        }

        @Override
        public int getHelpSubtext2Id() {
            return R.string.help_home_screen_glucose_chart_container_subtext_2;
        }
    }

    /**
     * Pager page for the periodicity chart. It is only added when periodic analysis is enabled in
     * the application.
     */
    public static class MiniPeriodicPagerItem implements GraphPagerAdapterItem {
        private final Context mContext;

        public MiniPeriodicPagerItem(Context context) {
            mContext = context;
        }

        @Override
        public String getTitle() {
            return mContext.getResources().getString(R.string.home_screen_periodicity_chart_title);
        }

        @Override
        public Fragment getFragment() {
            return new HomeScreenPeriodicChartFragment();
        }

        @Override
        public int getHelpTitleId() {
            return R.string.help_home_screen_periodic_chart_container;
        }

        @Override
        public int getHelpSubtextId() {
            return R.string.help_home_screen_periodic_chart_container_subtext;
        }

        @Override
        public int getHelpSubtext2Id() {
            return R.string.help_home_screen_periodic_chart_container_subtext_2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance. The page list does not change until a new instance is
        // created.
        mGraphPagerAdapter = new GraphPagerAdapter(getActivity().getSupportFragmentManager(), getGraphPagerAdapterItems());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_screen_graph_pager_fragment, null);
        ((ViewPager)v.findViewById(R.id.home_screen_pager)).setAdapter(mGraphPagerAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator)v.findViewById(R.id.circle_indicator);
        // The indicator follows the same pager and adapter, so its dot count equals getCount().
        indicator.setViewPager((ViewPager) v.findViewById(R.id.home_screen_pager));

        // Hides the dots for a single page. With the list built below there are at least two
        // pages, so this only matters if that list changes.
        if (((ViewPager)v.findViewById(R.id.home_screen_pager)).getAdapter().getCount() <= 1) {
            v.findViewById(R.id.circle_indicator).setVisibility(View.GONE);
        }

        return v;
    }

    public int getCurrentHelpTitle() {
        // Gives the help title of the visible page, so help matches what the user is looking at.
        return mGraphPagerAdapter.getHelpTitleId(getCurrentPagerItem());
    }

    public int getCurrentHelpSubtext() {
        return mGraphPagerAdapter.getHelpSubtextId(getCurrentPagerItem());
    }

    public int getCurrentHelpSubtext2() {
        return mGraphPagerAdapter.getHelpSubtext2Id(getCurrentPagerItem());
    }

    private int getCurrentPagerItem() {
      // Before the view exists, or after it is destroyed, this reports page 0, so help falls back
      // to the first page.
      ViewPager pager = (getView() != null) ? (ViewPager)getView().findViewById(R.id.home_screen_pager) : null;
      return (pager != null) ? pager.getCurrentItem() : 0;
    }

    private List<GraphPagerAdapterItem> getGraphPagerAdapterItems() {
        ArrayList<GraphPagerAdapterItem> items = new ArrayList<GraphPagerAdapterItem>();
        // A stored type of 1 puts the blood glucose chart first, then the optional periodic chart,
        // then fasting. Any other value puts fasting first, then blood glucose, then the optional
        // periodic chart.
        if(PreferenceManager.getDiabetesType(getActivity()) == 1) {
            items.add(new MiniBloodGlucosePagerItem(getActivity()));

            if (((DiabetesDiaryApplication)getActivity().getApplication()).isDiastatPeriodsEnabled())
                items.add(new MiniPeriodicPagerItem(getActivity()));

            items.add(new FastingGlucosePagerItem(getActivity()));
        }else{
            items.add(new FastingGlucosePagerItem(getActivity()));
            items.add(new MiniBloodGlucosePagerItem(getActivity()));

            if (((DiabetesDiaryApplication)getActivity().getApplication()).isDiastatPeriodsEnabled())
                items.add(new MiniPeriodicPagerItem(getActivity()));
        }

        return items;
    }
}
