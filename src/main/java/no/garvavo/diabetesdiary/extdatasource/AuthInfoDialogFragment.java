/*
 * A full-screen translucent dialog that asks how far back to sync and passes the chosen start date
 * to the hosting activity. onAttach stores the activity both as context and as the
 * OnEnableDialogClickListener, so onCreateDialog and the click handler depend on it having run
 * first. Both buttons lead to one shared handler, which builds a UTC calendar, sets the start
 * time, calls the activity back and dismisses the dialog.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.R;

public class AuthInfoDialogFragment extends DialogFragment {
	/**
	 * The hosting activity must implement this to receive the selected sync start date.
	 */
	public interface OnEnableDialogClickListener {
		public void onSyncStartTimeSelectedInDialog(Date syncStartDate);
	}
	Context mContext;
	OnEnableDialogClickListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mContext = activity;
		
		try {
            mCallback = (OnEnableDialogClickListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity, so a host without the interface fails
            // as soon as the fragment attaches.
            throw new ClassCastException(activity.toString() + " must implement OnEnableDialogClickListener");
        }			
	}

	
	 private View.OnClickListener mOnClickListener = new View.OnClickListener() {            	
         public void onClick(View v) {
         	// Starts from the current time in UTC.
         	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                 
         	int id = v.getId();
         	if (id == R.id.runkeeper_pre_auth_sync_period_forever_button) {
         		// Forever maps to epoch millisecond zero.
         		cal.setTimeInMillis(0);
         	} else if (id == R.id.runkeeper_pre_auth_sync_period_fromtoday_button) {
         		// Only hours and minutes are cleared, so seconds and milliseconds remain; at
         		// 14:37:22.500 UTC the result is 00:00:22.500 of the same day.
         		cal.set(Calendar.HOUR_OF_DAY, 0);
         		cal.set(Calendar.MINUTE, 0);
         	} else {
         		// Any other id falls back to epoch zero, the same as forever.
         		cal.setTimeInMillis(0);
         	}
         	
         	mCallback.onSyncStartTimeSelectedInDialog(cal.getTime());
         	dismiss();
         }
	};
	 
     @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
         Dialog dlg = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);

         LayoutInflater inflater = dlg.getLayoutInflater();
         View root = inflater.inflate(R.layout.runkeeper_pre_auth_dialog, null);
         dlg.setContentView(root);
         
         Button but;
         // Both buttons share mOnClickListener, which tells them apart by view id.
         but = (Button)root.findViewById(R.id.runkeeper_pre_auth_sync_period_fromtoday_button);
         but.setOnClickListener(mOnClickListener);
         but = (Button)root.findViewById(R.id.runkeeper_pre_auth_sync_period_forever_button);
         but.setOnClickListener(mOnClickListener);
         
         return dlg;
     }
}
