/*
 * Shows a plain message dialog with one OK button and an optional title and message. The nested
 * Builder collects them, from strings or resource ids, and create() puts the non-null ones into
 * the fragment's argument bundle under "msg" and "title". onCreateDialog reads them back from the
 * arguments, so the same content is shown when the fragment is recreated.
 */
package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set, as Builder.create does. A fragment with no arguments would fail
        // at the first containsKey.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null listener means the button only closes the dialog.
        builder.setNeutralButton(getResources().getText(R.string.ok), null);
        if (args.containsKey("msg")) {
            builder.setMessage(args.getString("msg"));
        }
        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }
        return builder.create();
    }

    public static class Builder {
        private final Context	mContext;
        private String mMsg;
        private String mTitle;


        public Builder(Context parentContext)  {
            mContext = parentContext;
        }

        public Builder setMsg(int id)  {
            // toString drops any styling in the resource text, because only a plain string goes
            // into the bundle.
            mMsg = mContext.getText(id).toString();
            return this;
        }

        public Builder setMsg(String msg) {
            mMsg = msg;
            return this;
        }

        public Builder setTitle(int id)  {
            mTitle = mContext.getText(id).toString();
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Each call makes a new fragment from the current message and title, so one Builder can
         * produce several dialogs.
         */
        public MessageDialogFragment create() {
            MessageDialogFragment frag = new MessageDialogFragment();

            Bundle args = new Bundle();
            // An unset message or title is left out of the bundle, and the dialog then has no
            // message or no title.
            if (mMsg != null) {
                args.putString("msg", mMsg);
            }
            if (mTitle != null) {
                args.putString("title", mTitle);
            }
            frag.setArguments(args);
            return frag;
        }
    }
}
