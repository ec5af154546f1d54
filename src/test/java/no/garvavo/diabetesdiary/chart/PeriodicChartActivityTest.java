/*
 * Stores one period set that holds only a daily period and opens the periodic chart screen, which
 * has one fragment per tab. The daily fragment must hide its text overlay, and the other must show
 * the message that the weekly periodicity could not be calculated. The final count makes sure both
 * fragments existed and were checked.
 */
package no.garvavo.diabetesdiary.chart;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;

@RunWith(RobolectricTestRunner.class)
public class PeriodicChartActivityTest {

    /** The latest stored daily profile is drawn on the daily tab; the weekly tab says why it has none. */
    @Test
    public void showsTheStoredDailyProfileAndExplainsTheMissingWeeklyOne() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        double[] values = new double[24], spread = new double[24], time = new double[24];
        for (int i = 0; i < 24; i++) {
            // Twenty-four hourly points: values rising by 4 from 100, a spread of 10 and times in
            // seconds from midnight.
            values[i] = 100 + 4 * i;
            spread[i] = 10;
            time[i] = 3600 * i;
        }
        Period daily = new Period().setType(Period.DAY).setValue(values).setVariance(spread).setTime(time).setPValue(0.01);
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        // Dated now, so it is the latest stored set.
        session.addPeriodSet(new PeriodSet(new Date(), Arrays.asList(daily)));
        session.close();

        PeriodicChartActivity activity = Robolectric.buildActivity(PeriodicChartActivity.class).setup().visible().get();
        // Lays out and draws the screen, so each fragment has its view before the loop reads it.
        GlucoseChartActivityTest.draw(activity);
        int checked = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            View overlay = view.findViewById(R.id.periodic_chart_text_overlay);
            // Tabs are told apart by their TYPE argument; any tab other than "daily" is treated as
            // the weekly one.
            if ("daily".equals(fragment.getArguments().getString(PeriodicChartActivity.TYPE))) {
                assertEquals(View.GONE, overlay.getVisibility());
            } else {
                assertEquals(View.VISIBLE, overlay.getVisibility());
                assertEquals(activity.getString(R.string.could_not_calculate_weekly_periodicity), ((TextView)
                        view.findViewById(R.id.periodic_chart_could_not_calculate_periodicity_text)).getText().toString());
            }
            checked++;
        }
        assertEquals(2, checked);
    }
}
