/*
 * Shows messages one per page in a swipeable pager and marks each one read when its page is
 * selected. onCreate chooses which messages to page through: with no extras and some unread
 * messages it shows only the unread ones. Otherwise it shows all messages and opens on the one
 * passed in the "message" extra. Both lists are sorted newest first and wrapped as fragments in
 * the inner adapter, and the selected fragment supplies the id handed to the message manager.
 */
package no.garvavo.diabetesdiary.messaging;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;

public class MessageDetailActivity extends DiabetesDiaryActivity {

    /**
     * Holds the same fragment instances built in onCreate, so the page listener can read a message
     * back from them.
     */
    private PagerAdapter pagerAdapter;
    /**
     * Message from the launching intent; it stays null when the screen opens without extras, which
     * leaves the pager on page 0.
     */
    private Message message;
    private MessageManager messageManager;

    //Activity to handle messages. Containing a pager with every message
    public MessageDetailActivity() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes this screen, then brings the inbox forward. FLAG_ACTIVITY_CLEAR_TOP reuses an inbox
     * already in the task and drops the screens above it, and the inbox's onResume then reloads
     * the list with the updated read flags.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MessageInboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_detail_activity);
        messageManager = ((DiabetesDiaryApplication) getApplication()).getMessageManager();

        List<Fragment> fragments = new Vector<Fragment>();
        Bundle bdl = getIntent().getExtras();


        int position = 0;


        MessageManager.MessageList msgList = messageManager.getUnreadMessages(false);


        // The unread-only path needs both no extras and at least one unread message. With no
        // extras and nothing unread, control falls to the else branch with message null, so all
        // messages show from the first page.
        if (bdl == null && msgList.size() != 0) {
            //Always open message with notification
            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(101);

            //Sort messages by date
            Collections.sort(msgList, new Comparator<Message>() {
                public int compare(Message msg1, Message msg2) {
                    return (Integer.valueOf(msg2.getSent()).compareTo(msg1.getSent()));
                }
            });

            //Add all messages to viewpager
            for (Message msg : msgList) {
                fragments.add(MessageDetailFragment.newInstance(msg));
            }
        }
        else {
            if (bdl != null) {
                message = bdl.getParcelable("message"); //Shown message if set
                // The notification is cleared only when the passed message is still unread.
                if(message!=null && !message.isRead()){
                    //Get instance of notification manager service, to handle notifications
                    NotificationManager notificationManager = (NotificationManager)
                            getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    if(notificationManager != null) {
                        //Cancel notification with the ID = 101
                        notificationManager.cancel(101);
                    }
                }
            }

            MessageManager.MessageList list = messageManager.getAllMessages();
            Collections.sort(list, new Comparator<Message>() {
                public int compare(Message msg1, Message msg2) {
                    return (Integer.valueOf(msg2.getSent()).compareTo(msg1.getSent()));
                }
            });

            // Finds the passed message by id rather than by reference, because it arrived as a
            // parceled copy. For example, if it is the third newest message, position becomes 2.
            for (Message msg : list) {
                if (message != null && msg.getId().equals(message.getId())) {
                    position = list.indexOf(msg);
                }
                fragments.add(MessageDetailFragment.newInstance(msg));
            }
        }

        pagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

        final ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);

        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pages whose fragment holds no message are skipped rather than marked.
                if(((MessageDetailFragment)pagerAdapter.getItem(position)).getMessage()==null)
                    return;

                //Mark message as read
                if (messageManager != null) {
                    messageManager.setMessageStatus(
                            ((MessageDetailFragment)pagerAdapter.getItem(position)).getMessage().getId(),true);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(onPageChangeListener);

        // When position is 0 the pager sees no page change, so the listener does not fire. The
        // posted task marks the starting page read once the pager is attached, and an empty list
        // skips this so no page is looked up.
        pager.setCurrentItem(position);
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter.getCount() == 0)
                    return;
                onPageChangeListener.onPageSelected(pager.getCurrentItem());
            }
        });

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        setTitle("");

    }

    /**
     * Serves a fixed list of fragments built up front; getItem returns the stored instances, which
     * lets onPageSelected cast them and read their message.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
