/*
 * Lists messages newest first, shows unread ones in bold and opens the detail screen on tap. It
 * fetches from the message manager in two ways: pull-to-refresh asks for anything newer than the
 * newest stored message, and scrolling to the bottom asks for one page older than the oldest. Each
 * fetch ends in a callback that replaces the adapter's contents with the manager's full list on
 * the UI thread. The loading and allItemsLoaded flags stop paging requests from overlapping, or
 * from repeating once nothing more comes back.
 */
package no.garvavo.diabetesdiary.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;

public class MessageInboxActivity extends DiabetesDiaryActivity {

    /**
     * Page size for older-message requests, and also the row count above which the list height is
     * capped.
     */
    private static final int messagesPerPage = 5;
    /**
     * True from the request for an older page until its UI-thread callback finishes; while true it
     * blocks further paging and disables pull-to-refresh.
     */
    private boolean loading = false;
    /**
     * Set once an older-message poll reports nothing received; after that, scrolling to the bottom
     * requests nothing more.
     */
    private boolean allItemsLoaded = false;
    private MessagesAdapter mMessagesAdapter;

    private View footerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    MessageManager messageManager;


    /**
     * Reloads from the manager each time the screen returns, for example after the detail screen
     * has marked messages read, so the bold rows update.
     */
    @Override
    public void onResume(){
        mMessagesAdapter.insertMessages(messageManager.getAllMessages());
        mMessagesAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_inbox_activity);

        //Set up the ActionBar to show back-button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        messageManager = ((DiabetesDiaryApplication) getApplication()).getMessageManager();

        //Fetch messages and insert them in the view
        ArrayList<Message> msgList = new ArrayList<>();
        Context mContext = getApplicationContext();
        mMessagesAdapter = new MessagesAdapter(mContext, msgList);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        //Add footer view when loading more messages (Only when scrolling)
        footerView = inflater.inflate(R.layout.message_list_footer,null,false);

        final ListView listView = (ListView) findViewById(R.id.messageListView);
        // The footer is added before setAdapter and removed right after it. This makes the list
        // wrap the adapter in a footer-capable form, so addFooterView still works later during
        // paging.
        listView.addFooterView(footerView);
        listView.setAdapter(mMessagesAdapter);
        listView.removeFooterView(footerView);

        //Add all message to the list of messages
        mMessagesAdapter.insertMessages(messageManager.getAllMessages());
        mMessagesAdapter.notifyDataSetChanged();

        //When there are many messages, the height is limited to 5.5 messages to
        //Indicate to the user more messages is available

        if(mMessagesAdapter.getCount()>messagesPerPage){
            // Measures the first row with unspecified constraints and sets the list height to 5.5
            // rows, so a 100 px row gives 550 px. The cap is set only here and is not recomputed
            // when more messages load.
            View maxLengthView = mMessagesAdapter.getView(0,null,listView);
            maxLengthView.measure(0, 0);
            double msgHeight = maxLengthView.getMeasuredHeight();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(5.5 * msgHeight));
            listView.setLayoutParams(params);
        }

        //Open activity to read message
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Intent intent = new Intent(MessageInboxActivity.this, MessageDetailActivity.class);

                Bundle b = new Bundle();
                // The adapter item is a Message copy; the detail screen matches it by id to open
                // on the same message.
                b.putParcelable("message", (Parcelable) adapterView.getItemAtPosition(pos));
                intent.putExtras(b);

                MessageInboxActivity.this.startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_inbox_fragment);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange_dark, R.color.red, R.color.blue, R.color.green);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top offset of the first visible child, or 0 when nothing is laid out; a negative
                // value means the first row is partly scrolled off.
                int topRowVerticalPosition =
                        (listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only at the very top and while no page is loading, so
                // a downward swipe in the middle of the list scrolls instead of refreshing.
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0 && !loading);

                if (loading || mSwipeRefreshLayout.isRefreshing() || allItemsLoaded)
                    return;

                // -1 means no rows are laid out yet, so there is nothing to compare against.
                if(listView.getLastVisiblePosition() == -1)
                    return;
                // Reaching the last row starts a page load: with 10 rows, showing position 9
                // triggers it. loading is set first, so further scroll events during the request
                // return early.
                if(listView.getLastVisiblePosition() >= listView.getCount()-1) {
                    loading = true;
                    listView.addFooterView(footerView);
                    mMessagesAdapter.notifyDataSetChanged();

                    // The oldest stored message's sent time becomes the upper bound, so the
                    // request continues from just past what is already listed.
                    Message oldestMessage = messageManager.getOldestMessage();
                    getOldMessages(oldestMessage.getSent(), messagesPerPage);
                }
            }

        });

        //Add any new messages to the list

        getNewMessages();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                getNewMessages();
            }
        });
    }

    private void getOldMessages(final int until, final int limit) {
        final Runnable onResponseReceived = new Runnable() {
            public void run() {

                // An empty response marks the end of older messages; the footer is still removed
                // and the list reloaded below.
                if(!messageManager.didReceiveMessages()) {
                    allItemsLoaded = true;
                }

                //Insert all new messages to the list
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The view changes run through runOnUiThread. loading is cleared last, so
                        // the next page is not requested until the list already holds this one.
                        ListView listView = (ListView) findViewById(R.id.messageListView);
                        listView.removeFooterView(footerView);
                        mMessagesAdapter.notifyDataSetChanged();

                        mMessagesAdapter.insertMessages(messageManager.getAllMessages());
                        mMessagesAdapter.notifyDataSetChanged();
                        loading = false;
                    }
                });
            }
        };

        // Same argument layout as in getNewMessages: an upper time bound, no lower bound, and a
        // count limit of one page.
        messageManager.pollForMessages(until, null, limit, onResponseReceived, true);
    }


    /**
     *
     * Used for retrieving messages based on time.
     */
    private void getNewMessages() {
        final Runnable onResponseReceived = new Runnable() {
            public void run() {
                //Cancel the swipe-refresh view
                mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.message_inbox_fragment);
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        //Insert all new messages to the list
                        mMessagesAdapter.insertMessages(messageManager.getAllMessages());
                        mMessagesAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        // Current time in whole epoch seconds, the same unit as Message.getSent; the UTC zone does
        // not change the millisecond value being divided.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int currentTime = (int) (cal.getTimeInMillis()/1000);
        int newestMessageTime = messageManager.getNewestMessage().getSent();

        //Find messages newer than the newest message, until current time
        messageManager.pollForMessages(currentTime, newestMessageTime, null, onResponseReceived, true);
    }


    /**
     * Shows Message copies; insertMessages replaces its contents as a whole instead of updating
     * items one by one.
     */
    public class MessagesAdapter extends ArrayAdapter<Message> {
        public MessagesAdapter(Context context, ArrayList<Message> msgList) {
            super(context, 0, msgList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Message msg = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_inbox_item, parent, false);
            }
            // Lookup view for data population
            TextView subjectView = (TextView) convertView.findViewById(R.id.message_subject);
            TextView bodyView = (TextView) convertView.findViewById(R.id.message_body);
            TextView dateView = (TextView) convertView.findViewById(R.id.message_date);
            // Populate the data into the template view using the data object


            //Dictate text style according to message read/unread
            if(msg.isRead()==false){
                // Both branches set the typeface because rows are recycled: a view reused from an
                // unread row would otherwise stay bold.
                subjectView.setTypeface(null, Typeface.BOLD);
                bodyView.setTypeface(null, Typeface.BOLD);
                dateView.setTypeface(null, Typeface.BOLD);
            }
            else{
                subjectView.setTypeface(null, Typeface.NORMAL);
                bodyView.setTypeface(null, Typeface.NORMAL);
                dateView.setTypeface(null, Typeface.NORMAL);
            }

            // Uses the device's default locale and time zone, with 24-hour hours.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d. MMMM HH:mm"); //24h
            // sent is in seconds. Multiplying by 1000L makes the product a long, so 2,000,000,000
            // s becomes 2,000,000,000,000 ms instead of overflowing an int.
            long millis_since_epoch = msg.getSent()*1000L;
            Date d = new Date(millis_since_epoch);
            String formattedDate = dateFormat.format(d);

            subjectView.setText(msg.getSubject());
            // The preview shows the body text with its HTML tags stripped.
            bodyView.setText(Html.fromHtml(msg.getBody()).toString());
            dateView.setText(formattedDate);
            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * removes all items, inserts new and notifies adapter when dataset is changed
         */
        public void insertMessages(List<Message> messageList){
            // Turning off auto-notify stops clear, each add and the sort from each firing a
            // change; the single notifyDataSetChanged at the end covers them all.
            setNotifyOnChange(false);
            clear();

            //Insert copies of the messages so the adapter stays independent of the passed list
            for(Message msg : messageList){
                add(new Message(msg));
            }

            //Sort messages by date
            sort(new Comparator<Message>() {
                @Override
                public int compare(Message msg1, Message msg2) {
                    // Newest first: the second message's time is compared against the first's.
                    return (Integer.valueOf(msg2.getSent()).compareTo(msg1.getSent()));
                }
            });

            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }
}
