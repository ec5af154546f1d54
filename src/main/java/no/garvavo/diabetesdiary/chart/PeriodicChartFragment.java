/*
 * Draws one periodic chart into a fragment's container and, when the chart has no data, shows an
 * overlay with a title and a status line chosen by the chart's period type. Subclasses supply the
 * chart through getChart. Drawing happens when the view is created and again through update, which
 * setHasExtendedHelpText calls.
 */
package no.garvavo.diabetesdiary.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.diastat.Period;

import org.achartengine.GraphicalView;

/**
 * Fragment for drawing periods chart view.
 */
public abstract class PeriodicChartFragment extends Fragment {

	private boolean mHasExtendedHelpText = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.periodic_fragment, null);

		((TextView) view.findViewById(R.id.glucose_unit_view)).setText(UnitTools.getBgUnit(getActivity()));

		drawPeriodicChart(view);

		return view;
	}

	/**
	 * Redraws only while the fragment has a view; before onCreateView or after the view is gone
	 * this does nothing, and the next onCreateView draws with the current settings.
	 */
	public void update() {
		if (getView() != null) {
			drawPeriodicChart(getView());
		}
	}

	public void setHasExtendedHelpText(boolean hasExtendedHelpText) {
		mHasExtendedHelpText = hasExtendedHelpText;
		update();
	}

	protected abstract PeriodicChart getChart();

	private void drawPeriodicChart(View view) {
		final PeriodicChart chart = getChart();

		LinearLayout periodicChartContainer = (LinearLayout) view.findViewById(R.id.periodic_view_container);
		// Emptying the container first keeps repeated draws from stacking chart views on top of
		// each other.
		periodicChartContainer.removeAllViews();

		GraphicalView chartView = chart.getView();
		((LinearLayout) view.findViewById(R.id.periodic_view_container)).addView(chartView);

		if (!chart.hasData()) {
			view.findViewById(R.id.periodic_chart_text_overlay).setVisibility(View.VISIBLE);

			String statusText = "";
			String titleText = "";

			// A period type other than DAY or WEEK leaves both texts empty while the overlay stays
			// visible.
			if (chart.getPeriodType() == Period.Type.DAY) {
				titleText = getActivity().getResources().getString(R.string.could_not_calculate_daily_periodicity);
				statusText = getActivity()
						.getResources()
						.getString(R.string.periodic_chart_help_text_you_need_x_days, 10, 3);
			} else if (chart.getPeriodType() == Period.Type.WEEK) {
				titleText = getActivity().getResources().getString(R.string.could_not_calculate_weekly_periodicity);
				statusText = getActivity().getResources().getString(R.string.periodic_chart_help_text_you_need_x_weeks,
						3, 10);
			}

			((TextView) view.findViewById(R.id.periodic_chart_text_overlay_status)).setText(statusText);
			((TextView) view.findViewById(R.id.periodic_chart_could_not_calculate_periodicity_text)).setText(titleText);
		} else {
			view.findViewById(R.id.periodic_chart_text_overlay).setVisibility(View.GONE);
		}

		// Runs on both branches, so with extended help off the status line is hidden even when the
		// overlay is shown.
		view.findViewById(R.id.periodic_chart_text_overlay_status).setVisibility(mHasExtendedHelpText ? View.VISIBLE : View.GONE);
	}
}
