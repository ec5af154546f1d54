/*
 * Tests the statistics that CalculationManager computes from stored glucose readings, and the
 * DiaStat functions behind them. The first test stores eleven days of readings, runs the manager
 * on its own thread, polls the database until a trend set appears, and then sends a new meter
 * reading to check that the results are marked out of date. The other tests call
 * DiaStat.findTrends and DiaStat.findPeriodicities directly with small arrays in seconds. The
 * default time zone is set to UTC for each test and restored afterwards, so that day and hour
 * boundaries fall where the inserted times expect.
 */
package no.garvavo.diabetesdiary.diastat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

@RunWith(RobolectricTestRunner.class)
public class CalculationManagerTest {
    /**
     * Times in these tests are seconds.
     */
    private static final int HOUR = 3600;
    private TimeZone mZone;
    private DiabetesDiaryApplication mApp;

    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        // Start of today and the profile's hours are taken in the default zone; UTC keeps them
        // aligned with the second counts below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mApp = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Days -12 to -2 have readings 100, 150 and 200 at 08, 12 and 18 o'clock; yesterday rises by
     * 30 each hour from 120 at 19 o'clock to 180 at 21. Today's calculation finds one 3-hour trend
     * ending at yesterday's last reading, and a daily profile holding those values. A new meter
     * reading from yesterday then marks both out of date.
     */
    @Test
    public void calculatesTrendAndDailyProfileFromGlucoseRecords() throws Exception {
        // Start of today in seconds.
        int today = (int) (Utils.getStartOfToday().getTimeInMillis() / 1000);
        int yesterday = today - 24 * HOUR;
        SyncDBSession session = new SyncDBSession(mApp.getDBInstance());
        // Eleven days, from 12 days ago to 2 days ago, each with three readings.
        for (int day = 2; day <= 12; day++) {
            int midnight = today - day * 24 * HOUR;
            session.addRecord(new GlucoseRecord(midnight + 8 * HOUR, 100));
            session.addRecord(new GlucoseRecord(midnight + 12 * HOUR, 150));
            session.addRecord(new GlucoseRecord(midnight + 18 * HOUR, 200));
        }
        // Yesterday rises 30 every hour: 120, 150, 180.
        session.addRecord(new GlucoseRecord(yesterday + 19 * HOUR, 120));
        session.addRecord(new GlucoseRecord(yesterday + 20 * HOUR, 150));
        session.addRecord(new GlucoseRecord(yesterday + 21 * HOUR, 180));
        session.close();

        CalculationManager manager = new CalculationManager(mApp, mApp.getDBInstance());
        // The manager calculates on another thread, so the results are polled below.
        manager.start();
        List<TrendSet> trendSets = null;
        List<PeriodSet> periodSets = null;
        // Polls every 100 ms for up to 30 seconds until a trend set is stored; the period sets
        // read in the same pass are kept for the checks.
        for (int i = 0; i < 300 && (trendSets == null || trendSets.isEmpty()); i++) {
            Thread.sleep(100);
            session = new SyncDBSession(mApp.getDBInstance());
            trendSets = session.queryTrendSets().asList();
            periodSets = session.queryPeriodSets(SyncDBSession.GET_ALL_PERIODSET);
            session.close();
        }
        // A reading from the meter dated yesterday makes today's results out of date.
        Actions.broadcastNewRecordsBluetooth(mApp, Arrays.<Record>asList(new GlucoseRecord(yesterday + 22 * HOUR, 150)));
        // Delivers the broadcast to the manager on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        boolean valid = true;
        // Polls for up to 10 seconds until both the trend set and the period set report that they
        // are no longer valid.
        for (int i = 0; i < 100 && valid; i++) {
            Thread.sleep(100);
            session = new SyncDBSession(mApp.getDBInstance());
            valid = session.queryTrendSets().asList().get(0).getValid()
                    || session.queryPeriodSets(SyncDBSession.GET_ALL_PERIODSET).get(0).getValid();
            session.close();
        }
        // Stopped before the assertions, so its thread also ends when the results are still valid.
        manager.stop();
        assertFalse(valid);

        assertEquals(1, trendSets.size());
        List<Trend> trends = trendSets.get(0).getTrends();
        assertEquals(1, trends.size());
        Trend trend = trends.get(0);
        assertEquals(yesterday + 21 * HOUR, trend.end, 0);
        assertEquals(180, trend.value, 1e-6);
        // 30 mg/dL an hour as a rate per second.
        assertEquals(30.0 / HOUR, trend.deriv, 1e-9);
        assertEquals(3 * HOUR, trend.length, 0);

        // A weekly period may come too, depending on the weekday.
        assertEquals(1, periodSets.size());
        Period daily = periodSets.get(0).getPeriods().get(0);
        assertEquals(Period.DAY, daily.type);
        assertEquals(24, daily.value.length);
        // The daily profile has one point each hour; point 8 is at 08:00.
        assertEquals(8 * HOUR, daily.time[8], 0);
        assertEquals(100, daily.value[8], 1e-9);
        // Hour 10 lies halfway between 100 at 08 and 150 at 12, giving 125.
        assertEquals(125, daily.value[10], 1e-9); // between 100 at 08 and 150 at 12
        assertEquals(150, daily.value[20], 1e-9);
        // Every day has exactly 150 at 12, so the spread there is zero.
        assertEquals(0, daily.variance[12], 1e-9);
        // A very small p-value: the daily pattern repeats on every day.
        assertTrue(daily.pValue < 0.001);
    }

    /** Readings that go up and down give no trend; a reading at one hour only gives a flat profile. */
    @Test
    public void findsNoTrendInNoiseAndSpreadsTheDailyProfile() {
        double[] times = {0, HOUR, 2 * HOUR, 3 * HOUR};
        // A zigzag of 100 and 160 each hour yields an empty trend array, not null.
        assertEquals(0, DiaStat.findTrends(3 * HOUR, times, new double[] {100, 160, 100, 160}).length);

        // Three readings at 08:00 on three days.
        double[] atEight = {8 * HOUR, 32 * HOUR, 56 * HOUR};
        Period period = DiaStat.findPeriodicities(Period.DAY, atEight, new double[] {90, 100, 110});
        // With readings at one hour only, every point takes their mean, 100, including hour 3.
        assertEquals(100, period.value[3], 1e-9);
        // Deviations of -10, 0 and +10 give 200 / 3; the "variance" field holds its square root,
        // the population standard deviation.
        assertEquals(Math.sqrt(200.0 / 3), period.variance[8], 1e-9);
        // A p-value of 1: one hour of data shows no pattern.
        assertEquals(1, period.pValue, 0);
    }

    /** A weekly profile has a point every 4 hours, each averaging the readings within 2 hours of it. */
    @Test
    public void weeklyProfileAveragesFourHoursAroundEachPoint() {
        Period week = DiaStat.findPeriodicities(Period.WEEK, new double[] {0, 8 * HOUR}, new double[] {100, 200});
        // Seven days of 24 hours in steps of 4 hours give 42 points.
        assertEquals(42, week.value.length);
        assertEquals("midnight of the first day", 100, week.value[0], 1e-9);
        // Index 2 is 8 hours in, where the 200 reading lies.
        assertEquals("08 o'clock of the first day", 200, week.value[2], 1e-9);
    }

    @Test
    public void rejectsMissingAndMismatchedArrays() {
        double[] two = {1, 2};
        // Time and value arrays of different lengths return null.
        assertNull(DiaStat.findTrends(2, two, new double[] {1}));
        assertNull(DiaStat.findPeriodicities(Period.WEEK, two, new double[] {1, 2, 3}));
        try {
            // A null array is not checked and throws NullPointerException.
            DiaStat.findTrends(2, null, two);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            DiaStat.findPeriodicities(Period.DAY, two, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
