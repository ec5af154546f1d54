package no.garvavo.diabetesdiary.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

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
        new TailoringPreferences(app).setIdentificationCode("b4K8m2P");
    }

    @Test
    public void aNewMessageShowsInTheInboxAndItsCommandActs() throws Exception {
        app.enableUsageTracking(true);
        app.getMessageManager(); // holds the welcome message, sent now
        ResearchServerStandIn.sendMessage("b4K8m2P", "Hello from the project", "Thank you for taking part.",
                "[{\"command\":\"change_tracking_state\",\"param\":\"disabled\"}]", true);
        ResearchServerStandIn.sendMessage("someone-else", "Not for you", "", null, true);

        MessageInboxActivity inbox = Robolectric.buildActivity(MessageInboxActivity.class).setup().get();
        ListView list = inbox.findViewById(R.id.messageListView);
        SystemActivityTest.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Hello from the project", ((Message) list.getAdapter().getItem(0)).getSubject());
        assertEquals(app.getString(R.string.initial_message_subject), ((Message) list.getAdapter().getItem(1)).getSubject());
        assertFalse(UnitTools.isTrackingActivated(app));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void theServerIsPolledASecondAfterStartAndThenEveryFiveMinutes() throws Exception {
        int before = ResearchServerStandIn.polls().size();
        app.getMessageManager().startListening();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SystemActivityTest.waitFor(() -> ResearchServerStandIn.polls().size() == before + 1);
        assertTrue(ResearchServerStandIn.polls().get(before).matches("from=\\d+&to=\\d+"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        Thread.sleep(300);
        assertEquals(before + 1, ResearchServerStandIn.polls().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SystemActivityTest.waitFor(() -> ResearchServerStandIn.polls().size() == before + 2);
    }
}
