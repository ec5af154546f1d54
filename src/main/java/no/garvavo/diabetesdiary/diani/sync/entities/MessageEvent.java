/*
 * Status event for a sync run. It carries whether syncing is active, whether new records arrived,
 * and any thrown communication error. Public fields hold HTTP failure details. The setters return
 * this, so an event can be built in one chained expression, and hasError and isServerError test
 * the two error kinds separately.
 */
package no.garvavo.diabetesdiary.diani.sync.entities;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("unused")
public class MessageEvent {
    private boolean isDianiSynchronizing;
    private boolean newRecords;
    private Throwable communicationError;

    /**
     * Zero means no HTTP code was recorded, since that is the int default.
     */
    public int httpCode;
    public String httpMessage;
    public ResponseBody errorBody;

    public MessageEvent() {
    }

    public MessageEvent(boolean isDianiSynchronizing, boolean newRecords) {
        this.isDianiSynchronizing = isDianiSynchronizing;
        this.newRecords = newRecords;
    }

    public boolean isDianiSynchronizing() {
        return isDianiSynchronizing;
    }

    public MessageEvent setDianiSynchronizing(boolean dianiSynchronizing) {
        isDianiSynchronizing = dianiSynchronizing;
        return this;
    }

    public boolean isNewRecords() {
        return newRecords;
    }

    public MessageEvent setNewRecords(boolean newRecords) {
        this.newRecords = newRecords;
        return this;
    }

    /**
     * True only for a thrown communication error. HTTP details are tested by isServerError
     * instead.
     */
    public boolean hasError() {
        return communicationError != null;
    }

    public Throwable getCommunicationError() {
        return communicationError;
    }

    public MessageEvent setCommunicationError(Throwable communicationError) {
        this.communicationError = communicationError;
        return this;
    }

    @Override
    public String toString() {
        return "MessageEvent{" +
                "isDianiSynchronizing=" + isDianiSynchronizing +
                ", newRecords=" + newRecords +
                ", communicationError='" + (communicationError != null ? communicationError.getMessage() : null) + '\'' +
                '}';
    }

    public boolean isServerError() {
        // Any one of the three HTTP details is enough, for example code 0 with a non-empty message
        // still counts as a server error.
        return (httpCode != 0) || !TextUtils.isEmpty(httpMessage) || (errorBody != null);
    }

    /**
     * errorBody must be non-null, because the NullPointerException is not caught. OkHttp bodies
     * can be read once, so a second call fails to read it.
     */
    public String getError() {
        String s = null;

        try {
            s = errorBody.string();
            Timber.e("Error: %s", s);
            // A JSON object comes back re-indented by two spaces. A body such as "[1,2]" throws
            // JSONException, so the raw text is returned instead.
            return new JSONObject(s).toString(2);
        } catch (IOException | JSONException e) {
            Timber.e(e, "Cannot parse JSON body, returning raw response");
            // This is null if reading the body itself failed.
            return s;
        }
    }
}
