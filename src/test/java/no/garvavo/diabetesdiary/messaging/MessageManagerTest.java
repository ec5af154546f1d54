/*
 * Checks the message inbox and the polling of the research server started once in startServer. The
 * first test sends two server messages, one for this app's identification code and one for another
 * code, then opens MessageInboxActivity. It expects the welcome message plus the matching message
 * in the inbox, the change_tracking_state command applied, and one notification; opening the item
 * starts MessageDetailActivity and marks the message read in the MessageManager. The second test
 * advances the main-looper clock and uses waitFor to see when polls reach the server.
 */
package no.garvavo.diabetesdiary.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;
import standin.ResearchServerStandIn;

/** The message inbox: messages polled from the research server, their commands, the poll timer. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    private DiabetesDiaryApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        ResearchServerStandIn.start();
    }

    @Before
    public void setUp() {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewMessageShowsInTheInboxAndItsCommandActs() throws Exception {
        new TailoringPreferences(app).setIdentificationCode("b4K8m2P");
        // Tracking is switched on first so that the disabled command in the message can be seen
        // turning it off.
        app.enableUsageTracking(true);
        app.getMessageManager(); // holds the welcome message, sent now
        ResearchServerStandIn.sendMessage("b4K8m2P", "Hello from the project", "Thank you for taking part.",
                "[{\"command\":\"change_tracking_state\",\"param\":\"disabled\"}]", true);
        // Addressed to a different code, so it must not reach this inbox.
        ResearchServerStandIn.sendMessage("someone-else", "Not for you", "", null, true);

        MessageInboxActivity inbox = Robolectric.buildActivity(MessageInboxActivity.class).setup().get();
        // The list view wraps its adapter for a header; positions in the wrapped adapter count
        // messages only.
        ListAdapter list = ((HeaderViewListAdapter) ((ListView) inbox.findViewById(R.id.messageListView)).getAdapter())
                .getWrappedAdapter();
        // Two items are expected: the welcome message and the one for this code, with the other
        // code's message left out.
        SystemActivityTest.waitFor(() -> list.getCount() == 2);
        int at = ((Message) list.getItem(0)).getSubject().startsWith("Hello") ? 0 : 1; // both sent in one second?
        Message received = (Message) list.getItem(at);
        assertEquals("Hello from the project", received.getSubject());
        assertFalse(received.isRead());
        assertFalse(UnitTools.isTrackingActivated(app));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single notification is expected for the server message.
        assertEquals(1, shadowOf(notifications).size());

        // opening it shows it and marks it read
        shadowOf((ListView) inbox.findViewById(R.id.messageListView)).performItemClick(at);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        // Idling lets the detail activity's pager attach its fragment views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.viewpager);
        TextView body = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.message_body);
        assertTrue(body.getText().toString().contains("Thank you for taking part."));
        // The read state is checked on the manager's stored message, looked up by id, not on the
        // list item.
        assertTrue(app.getMessageManager().getAllMessages().getMessage(received.getId()).isRead());
    }

    @Test
    public void theServerIsPolledASecondAfterStartAndThenEveryFiveMinutes() throws Exception {
        new TailoringPreferences(app).setIdentificationCode("a1B2c3D");
        app.getMessageManager().startListening();
        // The first poll is due one second after startListening, so advancing the clock by 1 s
        // releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SystemActivityTest.waitFor(() -> ResearchServerStandIn.polls("a1B2c3D").size() == 1);
        // The poll's query is a from and a to, each a run of digits.
        assertTrue(ResearchServerStandIn.polls("a1B2c3D").get(0).matches("from=\\d+&to=\\d+"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        // The 299 s bring the clock to 300 s, one short of the next poll; the sleep gives any
        // early request time to reach the server before the count is checked.
        Thread.sleep(300);
        assertEquals(1, ResearchServerStandIn.polls("a1B2c3D").size());
        // One more second reaches 301 s, which is 300 s after the first poll, so exactly one more
        // poll is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SystemActivityTest.waitFor(() -> ResearchServerStandIn.polls("a1B2c3D").size() == 2);
    }
}
