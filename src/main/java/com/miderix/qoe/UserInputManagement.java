/*
 * Click listener whose onClick only writes a debug log line; the init method does nothing.
 */
package com.miderix.qoe;

import android.util.Log;
import android.view.View;

public class UserInputManagement implements View.OnClickListener{

	private static final String TAG = "com.miderix.qoe";
	
	public void initUserInputManagement(){
		
	}
	
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "in onClick-UserInputMgt");
		
	}
	
	
	
}
