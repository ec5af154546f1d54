/*
 * Keeps a locally stored list of server messages, fetches new ones over HTTP and turns them into
 * notifications and, for recent messages, into app commands. The constructor loads the list from
 * default SharedPreferences as Gson JSON into a static field that every instance shares. It seeds
 * an initial message when the list is empty. Polls run in a MessagePoll AsyncTask whose result
 * goes back to the main thread, where each id not yet stored is passed to MessageList.addMessage.
 * That method runs the payload commands, posts the notification, appends the message and rewrites
 * the stored list. Each constructor call replaces the shared list with a fresh load from storage.
 */
package no.garvavo.diabetesdiary.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.fullflow.FullFlowSilentUpload;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MessageManager
{
  private final static String PUSH_IDENTIFIER = "push";

  private final static String COMMAND_IDENTIFIER = "command";
  private final static String PARAM_IDENTIFIER = "param";

  private final static String COMMAND_FORCE_DB_UPLOAD = "force_db_upload";
  private final static String COMMAND_CHANGE_TRACKING_STATE = "change_tracking_state";
  private final static String COMMAND_CHANGE_DB_UPLOAD_STATE = "change_db_upload_state";

  private final static String PARAM_ENABLED = "enabled";
  private final static String PARAM_DISABLED = "disabled";

  private static final int PAYLOAD_VALIDITY_HOURS = 24;

  private final static String MESSAGES_IDENTIFIER = "messages";
  private final static String ID_IDENTIFIER = "id";
  private final static String MESSAGE_IDENTIFIER = "text_sent";
  private final static String PAYLOAD_IDENTIFIER = "payload";
  private final static String SENT_IDENTIFIER = "sent";
  private final static String PUBLIC_IDENTIFIER = "public";

  /**
   * Poll period in milliseconds: 300000 ms is 5 minutes between repeated polls from
   * startListening.
   */
  private static final int CHECK_INTERVAL = 300000;
  public static boolean sMessagingSSLEnabled = true;
  /**
   * Static, so every MessageManager and every MessageList method that saves works on the same
   * list; the latest constructor call decides its contents.
   */
  private static MessageList messageList;
  private Context mCtx;
  public final static int NOTIFICATION_ID = 101;
  private final static String messageManagerLogTag = "MessageManager";

  private final static String HUBRO_MESSAGING_V1_ENDPOINT = "/api/v1/messaging/poll?";
  private final static String MESSAGING_FROM_TIME_ARGUMENT = "from=";
  private final static String MESSAGING_TO_TIME_ARGUMENT = "to=";
  private final static String MESSAGING_COUNT_ARGUMENT = "count=";

  /**
   * Set by MessagePoll.onPostExecute: it is cleared at the start of each completed poll and set
   * only if that poll added at least one unseen id.
   */
  private static boolean sNewMessagesReceived = false;

  /**
   * Loads the stored messages first, so that the empty check sees persisted state. The welcome
   * message is only added on a first run or after the store was cleared, which also keeps the list
   * non-empty for getNewestMessage.
   */
  public MessageManager(Context ctx)
  {
    super();

    mCtx = ctx;
    messageList = loadMessages();

    if (messageList.isEmpty())
    {
      addInitialMessage();
      saveMessages();
    }
  }

  /**
   * The Handler is bound to the calling thread's looper, so the Runnable and each poll start run
   * there. The first run is after 1000 ms, and each run queues the next one CHECK_INTERVAL later,
   * with no way here to stop the loop.
   */
  public void startListening()
  {
    final Handler h = new Handler();
    h.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        // Current UTC time in whole seconds, cut down to int so it matches the int sent values
        // that messages carry.
        int now = (int) (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
        int newest = getNewestMessage().getSent();

        // Passes now as from and the newest stored sent value as to, which selects the from/to URL
        // branch of pollForMessages; no post action and no toast.
        pollForMessages(now, newest, null, null, false);

        h.postDelayed(this, CHECK_INTERVAL);
      }
    }, 1000);
  }

  /**
   * The message gets id "0", no payload, the current time, unread state, public and push flags. It
   * goes through addMessage, so it can raise a notification like any new message.
   */
  public void addInitialMessage()
  {
    Message initialMessage;

    int timestamp = (int) (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
    initialMessage = new Message("0", mCtx.getString(R.string.initial_message_subject), mCtx.getString(R.string.initial_message_body), null, timestamp, false, true, true);

    messageList.addMessage(mCtx, initialMessage);
  }

  /**
   * Returns an empty list when nothing is stored. Otherwise Gson rebuilds an ArrayList<Message>
   * through the TypeToken, so that the generic element type survives, and wraps it in a
   * MessageList.
   */
  private MessageList loadMessages()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
    String prefName = mCtx.getResources().getText(R.string.pref_messaging_store_key).toString();
    String jsonString = prefs.getString(prefName, null);

    if (jsonString != null)
    {
      Type type = new TypeToken<ArrayList<Message>>()
      {
      }.getType();
      ArrayList<Message> restoredMessages = new Gson().fromJson(jsonString, type);
      return new MessageList(restoredMessages);
    }
    else return new MessageList();
  }

  /**
   * Serializes the whole shared list and writes it under the same key that loadMessages reads.
   * commit() writes synchronously on the calling thread.
   */
  private void saveMessages()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
    SharedPreferences.Editor editor = prefs.edit();
    String json = new Gson().toJson(messageList);
    String prefName = mCtx.getResources().getText(R.string.pref_messaging_store_key).toString();

    editor.putString(prefName, json);
    editor.commit();
  }

  /**
   * Builds a new list so that callers can add or remove entries without changing the stored list;
   * the Message objects themselves are the same instances.
   */
  public MessageList getAllMessages()
  {
    MessageList copy = new MessageList();
    for (Message message : messageList)
    {
      copy.add(message);
    }
    return copy;
  }

  public Message getOldestMessage()
  {
    return messageList.getOldestMessage();
  }

  public Message getNewestMessage()
  {
    return messageList.getNewestMessage();
  }

  public MessageList getUnreadMessages(boolean pushOnly)
  {
    return messageList.getUnread(mCtx, pushOnly);
  }

  public boolean hasUnreadMessages(boolean pushOnly)
  {
    return messageList.hasUnread(mCtx, pushOnly);
  }

  public boolean didReceiveMessages()
  {
    return sNewMessagesReceived;
  }

  /**
   * An unknown id leaves every message unchanged, but the list is still saved.
   */
  public void setMessageStatus(String messageId, boolean isRead)
  {
    Message message = messageList.getMessage(messageId);

    if (message != null) message.setRead(isRead);
    saveMessages();
  }

  /**
   * Only three argument shapes start a request: all null gives a bare poll, from with count gives
   * from&count, and from with to gives from&to. If from and count are both set, the count branch
   * wins and to is ignored. Any other mix, such as only count, starts no task, so postAction never
   * runs.
   */
  public void pollForMessages(final Integer from, final Integer to, final Integer count, Runnable postAction, boolean showInfoToastMessage)
  {
    MessagePoll poll = new MessagePoll();
    TailoringPreferences tp = new TailoringPreferences(mCtx);
    String tailoringId = tp.getIdentificationCode();

    if ((from == null) && (to == null) && (count == null))
    {
      if (sMessagingSSLEnabled)
      {
        // Argument order is fixed and read by position in doInBackground: URL, post action,
        // tailoring id, toast flag.
        poll.execute("https://" + Utils.getHubroServerUrl() + HUBRO_MESSAGING_V1_ENDPOINT, postAction, tailoringId, showInfoToastMessage);
      }
      else
      {
        poll.execute("http://" + Utils.getHubroServerUrl() + HUBRO_MESSAGING_V1_ENDPOINT, postAction, tailoringId, showInfoToastMessage);
      }
    }
    else if ((from != null) && (count != null))
    {
      if (sMessagingSSLEnabled)
      {
        poll.execute("https://" + Utils.getHubroServerUrl() + HUBRO_MESSAGING_V1_ENDPOINT + MESSAGING_FROM_TIME_ARGUMENT + from + "&" + MESSAGING_COUNT_ARGUMENT + count, postAction, tailoringId, showInfoToastMessage);
      }
      else
      {
        poll.execute("http://" + Utils.getHubroServerUrl() + HUBRO_MESSAGING_V1_ENDPOINT + MESSAGING_FROM_TIME_ARGUMENT + from + "&" + MESSAGING_COUNT_ARGUMENT + count, postAction, tailoringId, showInfoToastMessage);
      }
    }
    else if ((from != null) && (to != null))
    {
      if (sMessagingSSLEnabled)
      {
        poll.execute("https://" + Utils.getHubroServerUrl() + HUBRO_MESSAGING_V1_ENDPOINT + MESSAGING_FROM_TIME_ARGUMENT + from + "&" + MESSAGING_TO_TIME_ARGUMENT + to, postAction, tailoringId, showInfoToastMessage);
      }
      else
      {
        poll.execute("http://" + Utils.getHubroServerUrl() + HUBRO_MESSAGING_V1_ENDPOINT + MESSAGING_FROM_TIME_ARGUMENT + from + "&" + MESSAGING_TO_TIME_ARGUMENT + to, postAction, tailoringId, showInfoToastMessage);
      }
    }
  }

  /**
   * Each instance runs once. The network work runs in doInBackground on a worker thread.
   * onPreExecute starts a 5 second watchdog, and onPostExecute merges the result into the shared
   * list on the main thread.
   */
  public class MessagePoll extends AsyncTask<Object, Void, MessageList>
  {
    /**
     * Self reference so that the anonymous timer can query and cancel this task.
     */
    private MessagePoll asyncObject;
    private JSONObject responseJson;
    private Runnable postAction;
    private boolean showInfoToastMessage = false;

    /** The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute() */
    @Override
    protected MessageList doInBackground(Object... params)
    {
      HttpClient httpClient = new DefaultHttpClient();
      HttpResponse httpResponse;
      HttpGet httpGet = new HttpGet((String) params[0]);

      // Sends the tailoring id, the API key and, when available, the app version name and code as
      // request headers.
      httpGet.addHeader(Utils.getHubroTailoringIdHeader(), (String) params[2]);
      httpGet.addHeader(Utils.getHubroApiKeyHeader(), Utils.getHubroApiKey());
      if(Utils.getApplicationVersionName(mCtx)!=null){
        httpGet.addHeader(Utils.getHubroVersionNameHeader(), Utils.getApplicationVersionName(mCtx));
      }
      if(Utils.getApplicationVersionCode(mCtx)!=null){
        httpGet.addHeader(Utils.getHubroVersionCodeHeader(), Integer.toString(Utils.getApplicationVersionCode(mCtx)));
      }

      String responseData;

      // Stored in fields so that onPostExecute, which only receives the parsed list, can still run
      // the action and decide on the toast.
      postAction = (Runnable) params[1];
      showInfoToastMessage = (Boolean) params[3];

      try
      {
        httpResponse = httpClient.execute(httpGet);

        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        // Only a 200 reply is read. Any other status closes the body stream and becomes an
        // IOException, so it ends up in the same null return as a network error.
        if (statusCode == HttpStatus.SC_OK)
        {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          httpResponse.getEntity().writeTo(out);
          responseData = out.toString();
          out.close();
        }
        else
        {
          //Closes the connection.
          httpResponse.getEntity().getContent().close();
          throw new IOException(statusLine.getReasonPhrase());
        }
      }
      catch (IOException e)
      {
        Log.d(messageManagerLogTag, e.getMessage());
        return null;
      }
      finally
      {
        // Runs on every path, including the early returns, so each poll's connection manager is
        // closed.
        httpClient.getConnectionManager().shutdown();
      }

      // A null result anywhere in this method means failure to onPostExecute, which then shows the
      // unreachable server toast if requested.
      if (responseData == null) return null;

      try
      {
        // A body that is not a JSON object, or any other Throwable while parsing, is logged and
        // treated as a failed poll.
        responseJson = new JSONObject(responseData);
      }
      catch (Throwable t)
      {
        Log.d(messageManagerLogTag, t.getMessage());
        return null;
      }

      try
      {
        return parseMessages(responseJson);
      }
      catch (JSONException e)
      {
        Log.d(messageManagerLogTag, e.getMessage());
        return null;
      }
    }

    /** The system calls this to perform work after doInBackground() */
    @Override
    protected void onPostExecute(MessageList newMessages)
    {
      // Ids already stored are skipped, so the flag becomes true only when this poll added
      // something. A failed poll leaves it false.
      sNewMessagesReceived = false;
      if (newMessages != null)
      {
        for (Message m : newMessages)
        {
          if (m != null)
          {
            if (!messageList.containsMessageOfId(m.getId()))
            {
              sNewMessagesReceived = true;
              // addMessage also runs payload commands, posts notifications and saves the list for
              // each new message.
              messageList.addMessage(mCtx, m);
            }
          }
        }
      }

      if (newMessages == null)
      {
        if (showInfoToastMessage)
        {
          Toast.makeText(mCtx, mCtx.getString(R.string.messaging_cannot_reach_server), Toast.LENGTH_SHORT).show();
        }
      }

      // The post action runs after both success and failure, including the null call made by the
      // timeout watchdog.
      if (postAction != null)
      {
        postAction.run();
      }
    }

    /**
     * Runs on the main thread before doInBackground, so the timer starts counting when the task is
     * queued.
     */
    @Override
    protected void onPreExecute()
    {
      asyncObject = this;

      //Used to stop asyncObject if connection times out
      new CountDownTimer(5000, 1000)
      {
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
          // After 5000 ms a task still running is cancelled without interrupting its thread, and
          // onPostExecute(null) is called at once. Because the task is cancelled, AsyncTask will
          // not deliver the late background result through onPostExecute again.
          if (asyncObject.getStatus() == Status.RUNNING)
          {
            asyncObject.cancel(false);
            asyncObject.onPostExecute(null);
          }
        }
      }.start();
    }
  }

  /**
   * Expects an object with a "messages" array. In each element, "text_sent" is an array holding
   * the subject at index 0 and the body at index 1. The numeric id becomes a string, and the
   * "sent" string is converted by UnitTools.tsToSec8601 into the int sent value.
   */
  private MessageList parseMessages(JSONObject json) throws JSONException
  {
    Message message;
    MessageList newMessages = new MessageList();

    try
    {
      JSONArray jsonMessageArray = json.getJSONArray(MESSAGES_IDENTIFIER);

      for (int i = 0; i < jsonMessageArray.length(); i++)
      {
        JSONObject temp = jsonMessageArray.getJSONObject(i);

        String id = Integer.toString(temp.getInt(ID_IDENTIFIER));
        String subject = temp.getJSONArray(MESSAGE_IDENTIFIER).getString(0);
        String body = temp.getJSONArray(MESSAGE_IDENTIFIER).getString(1);
        int sent = UnitTools.tsToSec8601(temp.getString(SENT_IDENTIFIER));
        // Server messages always start unread; read state only exists locally.
        boolean isRead = false;
        String payload = temp.getString(PAYLOAD_IDENTIFIER);
        boolean isPublic = temp.getBoolean(PUBLIC_IDENTIFIER);
        boolean isPush = temp.getBoolean(PUSH_IDENTIFIER);

        message = new Message(id, subject, body, payload, sent, isRead, isPublic, isPush);
        newMessages.add(message);
      }
    }
    catch (JSONException e)
    {
      Log.d(messageManagerLogTag, e.getMessage());
      return null;
    }

    return newMessages;
  }

  /**
   * An inner class, so addMessage can call the enclosing manager's saveMessages; its entries are
   * Message objects ordered by Message's own compareTo.
   */
  public class MessageList extends ArrayList<Message>
  {
    private static final long serialVersionUID = -3021466961341695150L;

    public MessageList(ArrayList<Message> newMessages)
    {
      super(newMessages);
    }

    public MessageList()
    {
      super(new ArrayList<Message>());
    }

    /**
     * Linear scan by id; ids are compared as strings, so "7" and "07" count as different messages.
     */
    public boolean containsMessageOfId(String searchId)
    {
      if (this.size() == 0) return false;
      for (int i = 0; i < this.size(); i++)
      {
        if (this.get(i).getId().equals(searchId)) return true;
      }
      return false;
    }

    public void sort()
    {
      Collections.sort(this);
    }

    /**
     * Sorts this list in place by Message's natural order and returns the first entry. Both
     * getters therefore reorder the stored list as a side effect, and return null when the list is
     * empty.
     */
    public Message getNewestMessage()
    {
      if (this.size() == 0) return null;
      this.sort();
      return this.get(0);
    }

    public Message getOldestMessage()
    {
      if (this.size() == 0) return null;
      this.sort();
      return this.get(this.size() - 1);
    }

    public Message getMessage(String id)
    {
      for (Message m : this)
      {
        if (m.getId().equals(id)) return m;
      }
      return null;
    }

    public boolean hasUnread(Context ctx, boolean pushOnly)
    {
      MessageList unreadMessages = getUnread(ctx, pushOnly);

      if (unreadMessages.size() > 0) return true;
      else return false;
    }

    /**
     * With pushOnly false every unread message counts; with pushOnly true a message must also have
     * its push flag set. For example, one unread non-push message gives a size of 1 in the first
     * case and 0 in the second.
     */
    public MessageList getUnread(Context ctx, boolean pushOnly)
    {
      MessageList unreadMessages = new MessageList();

      for (Message m : this)
      {
        if (!pushOnly)
        {
          if (!m.isRead()) unreadMessages.add(m);
        }
        else
        {
          if (!m.isRead() && (m.getPush() == true)) unreadMessages.add(m);
        }
      }
      return unreadMessages;
    }

    /**
     * The payload must be a JSON array of objects, each with a "command" key and an optional
     * "param" key. Commands run in array order, and unknown commands are skipped. Any exception,
     * such as unparsable JSON or a context that is not DiabetesDiaryApplication, is logged and
     * stops the commands that remain.
     */
    public void processPayload(Context ctx, String payload)
    {
      JSONArray objects;
      try
      {
        objects = new JSONArray(payload);
        int length = objects.length();

        for (int i = 0; i < length; i++)
        {
          JSONObject jo = objects.getJSONObject(i);

          String command = jo.getString(COMMAND_IDENTIFIER);

          if (command.equals(COMMAND_FORCE_DB_UPLOAD))
          {
            new FullFlowSilentUpload(ctx).doUpload();
          }
          else if (command.equals(COMMAND_CHANGE_TRACKING_STATE))
          {
            String param = jo.getString(PARAM_IDENTIFIER);
            // A null param ends the whole payload, not just this command.
            if (param == null) return;
            else if (param.equals(PARAM_ENABLED))
            {
              ((DiabetesDiaryApplication) ctx).enableUsageTracking(true);
            }
            else if (param.equals(PARAM_DISABLED))
            {
              ((DiabetesDiaryApplication) ctx).enableUsageTracking(false);
            }
          }
          else if (command.equals(COMMAND_CHANGE_DB_UPLOAD_STATE))
          {
            String param = jo.getString(PARAM_IDENTIFIER);
            if (param == null) return;

            TailoringPreferences tp = new TailoringPreferences(ctx);
            if (param.equals(PARAM_ENABLED)) tp.setDatabaseUploadEnabled(true);
            else if (param.equals(PARAM_DISABLED)) tp.setDatabaseUploadEnabled(false);
          }
        }
      }
      catch (Exception e)
      {
        Log.d(messageManagerLogTag, e.toString());
      }
    }

    public boolean addMessage(Context ctx, Message message)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      boolean notify, result;

      // A duplicate id returns false with no side effects: no payload run, no notification and no
      // save.
      if (!containsMessageOfId(message.getId()))
      {
        // The notification preference defaults to true when it has never been set.
        notify = prefs.getBoolean(ctx.getResources().getString(R.string.pref_show_message_notifications_pref_key), true);

        // Process payload if message was delivered less than PAYLOAD_VALIDITY_HOURS ago
        int now = (int) (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
        long secondsPerHours = TimeUnit.HOURS.toSeconds(PAYLOAD_VALIDITY_HOURS);
        // Payload window is 24 hours, or 86400 seconds. With sent=1000, now=87399 runs the
        // payload, while now=87400 or later skips it, so old messages fetched again never rerun
        // commands.
        if (now < (message.getSent() + secondsPerHours))
          processPayload(ctx, message.getPayload());

        // Push messages notify even when the user has turned notifications off; other messages
        // notify only when that preference is on.
        if (!message.isRead() && (notify || message.getPush()))
        {
          // Checked before the new message is appended. With no earlier unread messages of the
          // counted kind (all unread, or only push when notifications are off), a single new
          // message text is shown. Otherwise an inbox style summary is built.
          if (!hasUnread(ctx, !notify))
          {
            NotificationCompat.Builder htmlNotificationBuilder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(Utils.getNotificationIcon())
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(ctx, R.color.chart_blue))
                    .setContentTitle(Utils.getApplicationName(ctx))
                    .setContentText(ctx.getResources().getText(R.string.messaging_new_message));

            //Launches the MessageDetailActivity from a notification
            Intent resultIntent = new Intent(ctx, MessageDetailActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(MessageDetailActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            htmlNotificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Both branches post under NOTIFICATION_ID, so each new notification replaces the
            // previous one instead of stacking.
            mNotificationManager.notify(
                    NOTIFICATION_ID,
                    htmlNotificationBuilder.build()
            );
          }
          else
          {
            NotificationCompat.Builder htmlNotificationBuilder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(Utils.getNotificationIcon())
                    .setAutoCancel(true)
                    .setColor(ContextCompat.getColor(ctx, R.color.chart_blue))
                    .setContentTitle(Utils.getApplicationName(ctx))
                    .setContentText(ctx.getResources().getText(R.string.messaging_new_messages));


            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(Utils.getApplicationName(ctx));
            // The new message's subject comes first. The loop below adds the earlier unread
            // subjects, since the new message is not in the list yet.
            inboxStyle.addLine(message.getSubject());

            MessageList unreadMessages = getUnread(ctx, !notify);
            for (Message m : unreadMessages)
            {
              inboxStyle.addLine(m.getSubject());
            }
            htmlNotificationBuilder.setStyle(inboxStyle);

            //Launches the MessageDetailActivity from a notification
            Intent resultIntent = new Intent(ctx, MessageDetailActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(MessageDetailActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            htmlNotificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(
                    NOTIFICATION_ID,
                    htmlNotificationBuilder.build()
            );

          }
        }

        // Appended only after the notification is built, then the whole shared list is written to
        // preferences.
        result = super.add(message);
        saveMessages();
        return result;
      }
      else return false;
    }
  }
}
