/*
 * Checks the HTML that PdfViewModel fills from its asset templates, for records of its default
 * selection range. setUp opens one database session shared by the repository and the inserted
 * records and closes it in tearDown; each test calls prepareHtml and searches the
 * whitespace-squashed result for exact table cells and script values. Both tests also require that
 * no template placeholder is left unreplaced.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.regex.Pattern;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * The report HTML of PdfViewModel from the asset templates, for records of the default week
 * (glucose shown in mmol/L, the app's default unit).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReportTest {
    /**
     * A placeholder is a run of lowercase letters or underscores in braces; any such match means a
     * template field was not filled.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[a-z_]+\\}");
    private SyncDBSession db;
    private PdfViewModel viewModel;
    private long day;

    @Before
    public void setUp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        db = new SyncDBSession(app.getDBInstance());
        // The view model reads records through a repository on the same session that the test
        // writes to.
        viewModel = new PdfViewModel(new PdfRepository(db), app);
        // the second day of the range, 00:00 UTC, in seconds
        day = viewModel.getSelectionInterval().first / 1000 + 86400;
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Collapses every run of whitespace to one space, so the assertions do not depend on the
     * templates' line breaks or indentation.
     */
    private static String squash(String html) {
        return html.replaceAll("\\s+", " ");
    }

    @Test
    public void reportHoldsSumsAveragesAndColours() throws Exception {
        db.addRecords(Arrays.<Record>asList(
                new InsulinRecord(day + 7 * 3600, 4, ""),
                new InsulinRecord(day + 19 * 3600, 6.5, ""),
                new CarbRecord(day + 8 * 3600, 40, ""),
                new CarbRecord(day + 13 * 3600, 60, ""),
                new ActivityRecord(day + 10 * 3600, 30, ""),
                new ActivityRecord(day + 17 * 3600, 45, ""),
                new GlucoseRecord(day + 8 * 3600 + 600, 60, ""),
                new GlucoseRecord(day + 8 * 3600 + 2400, 64, ""),
                new GlucoseRecord(day + 12 * 3600, 200, ""),
                new GlucoseRecord(day + 18 * 3600, 100, "")));

        // Called after the inserts, so the report counts all ten records.
        String html = squash(viewModel.prepareHtml("Kari Nordmann"));

        assertFalse(PLACEHOLDER.matcher(html).find());
        assertTrue(html.contains("<td>Kari Nordmann</td>"));
        // Eight slots, one for each day of the range; the second holds 4 + 6.5 = 10.5 units, and
        // days without insulin are null.
        assertTrue(html.contains("var insulinY = [null,10.5,null,null,null,null,null,null];"));
        // Carbs average (40 + 60) / 2 = 50 g.
        assertTrue(html.contains("per entry (g)</td><td>50</td>"));
        // Deviations of -10 and +10 around 50 give a standard deviation of 10.
        assertTrue(html.contains("Standard deviation (g)</td><td>10</td>"));
        assertTrue(html.contains("Number of activities</td><td>2</td>"));
        // 30 + 45 minutes of activity.
        assertTrue(html.contains("Total minutes</td><td>75</td>"));
        // hour 8: (60 + 64) / 2 = 62 mg/dL = 3.44 mmol/L, low; 200 high; 100 in range
        assertTrue(html.contains("<th class=\"red\"> 3.5 (2) </th>"));
        // The expected cells put 3.44 as 3.5 and 200 mg/dL, 11.11 mmol/L, as 11.2, so these hour
        // cells are rounded up to one decimal.
        assertTrue(html.contains("<th class=\"yellow\"> 11.2 (1) </th>"));
        assertTrue(html.contains("<th class=\"green\"> 5.6 (1) </th>"));
        // Mean of the four readings: (60 + 64 + 200 + 100) / 4 = 106 mg/dL, about 5.9 mmol/L.
        assertTrue(html.contains("<td>5.9 (4)</td>"));
        assertTrue(html.contains("Number of readings</td><td>4</td>"));
        assertTrue(html.contains("Readings in range</td><td>1</td>"));
        assertTrue(html.contains("Readings above range</td><td>1</td>"));
        // Both readings of the 8 o'clock hour count as below range.
        assertTrue(html.contains("Readings below range</td><td>2</td>"));
        // Chart data keeps two decimals: 200 mg/dL as 11.11.
        assertTrue(html.contains("\"value\":11.11"));
    }

    @Test
    public void emptyRangeShowsDashes() {
        // An empty name with no records must still fill every placeholder.
        String html = squash(viewModel.prepareHtml(""));

        assertFalse(PLACEHOLDER.matcher(html).find());
        assertTrue(html.contains("var insulinY = [null,null,null,null,null,null,null,null];"));
        assertTrue(html.contains("per entry (g)</td><td>-</td>"));
        assertTrue(html.contains("Number of activities</td><td>0</td>"));
        // Averages and counts that would need readings show "-", while activity count and mean
        // cell show zeros.
        assertTrue(html.contains("Number of readings</td><td>-</td>"));
        assertTrue(html.contains("Standard deviation</td><td>-</td>"));
        assertTrue(html.contains("<td>0 (0)</td>"));
        // The chart gets an empty data array, not a missing field.
        assertTrue(html.contains("\"data\":[]"));
    }
}
