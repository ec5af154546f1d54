/*
 * Shows an alert dialog with a single-line text input. When OK is pressed, the typed text is
 * looked up in a fixed map of two PIN strings, and the caller's Listener gets onSuccess with the
 * matching mode or onFailure. Cancel closes the dialog without calling the listener.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import no.garvavo.diabetesdiary.R;

public class StartSystemDialog extends AlertDialog {

    /**
     * Interface to communicate with dialog caller
     */
    public static interface Listener {
        public void onSuccess(Result data);
        public void onFailure();
    }

    static public enum Result {
        SYSTEM_USER_MODE,
        SYSTEM_ADMIN_MODE,
    };

    /**
     * Mapping pin to result type maps
     */
    private final static Map<String, Result> pinToResult = new HashMap<String, Result>()
    {
	// Needed because the map is an anonymous HashMap subclass, and HashMap is Serializable.
	private static final long serialVersionUID = 1L;

	{
        put("0000", Result.SYSTEM_USER_MODE);
        put("951753", Result.SYSTEM_ADMIN_MODE);
    }};

    private final EditText mInputField;
    private final Listener mListener;

    /**
     * Matching is exact on the whole string; any other text, including empty input, calls
     * onFailure.
     */
    private void checkPin(String pin) {
        if (pinToResult.get(pin) != null) {
            mListener.onSuccess(pinToResult.get(pin));
        } else {
            mListener.onFailure();
        }
    }

    public StartSystemDialog(Context context, Listener callback) {
        super(context);

        // Created once in the constructor, so the same field is reused each time the dialog is
        // shown.
        mInputField = new EditText(context);
        mInputField.setSingleLine();
        mListener = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setView(mInputField);

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getText(R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPin(mInputField.getText().toString());
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getText(R.string.cancel), (android.content.DialogInterface.OnClickListener) null);

        // Called after setView and setButton, because AlertDialog builds its layout from these
        // settings in onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clears the previous entry each time the dialog is shown.
        mInputField.setText("");
    }
}
