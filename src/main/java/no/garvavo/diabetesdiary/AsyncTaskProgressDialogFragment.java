/*
 * Runs one background job behind a non-cancelable spinner and hands its result to the subclass
 * only while the fragment is started. onStart launches the task on a single-thread executor. A
 * result that arrives while the fragment is stopped, or after its state is saved, is parked in
 * mTaskResult and delivered at the next onStart. mState lets a recreated fragment either rerun the
 * job or deliver its result.
 */
package no.garvavo.diabetesdiary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskProgressDialogFragment<Argument, Progress, Result> extends DialogFragment {
	
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	private class MyTask extends AsyncTask<Argument, Progress, Result> {
		@Override
		protected Result doInBackground(Argument... params) {
			return AsyncTaskProgressDialogFragment.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			// mCanShowResult is false from onStop or onSaveInstanceState until the next onStart,
			// so delivering the result now could touch a stopped UI.
			if (!mCanShowResult) {
				mState = STATE_SHOW_RESULT;
				mTaskResult = result;
			} else {
				mState = STATE_DONE;
				AsyncTaskProgressDialogFragment.this.onPostExecute(result);
			}
		}
	}
	
	private static final int
		STATE_INITIAL = 0,
		STATE_RUNNING = 1,
		STATE_SHOW_RESULT = 2,
		STATE_DONE = 3;
	
	/**
	 * Goes from INITIAL to RUNNING in onStart, then to DONE on delivery or to SHOW_RESULT when the
	 * result is held back; in DONE, later starts do nothing.
	 */
	private int mState = STATE_INITIAL;
	private boolean mCanShowResult = false;
	private AsyncTask<Argument, Progress, Result> mTask = null;
	private Result mTaskResult = null;
	
	protected abstract Argument[] getTaskArguments();
	protected abstract Result doInBackground(Argument... params);
	protected abstract void onPostExecute(Result result);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCanShowResult = true;
		if (savedInstanceState != null) {
			mState = savedInstanceState.getInt("state");
			mTaskResult = (Result) savedInstanceState.getSerializable("result");
		}
		// A task that was running when state was saved is gone after recreation, so the state is
		// reset to INITIAL and onStart runs the job again from the start.
		if (mState == STATE_RUNNING)
			mState = STATE_INITIAL;
		mTask = new MyTask();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mCanShowResult = false;
		mExecutor.shutdownNow();
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mCanShowResult = true;
		if (mState == STATE_INITIAL) {
			mState = STATE_RUNNING;
			executeTask();
		} else if (mState == STATE_SHOW_RESULT) {
			mState = STATE_DONE;
			onPostExecute(mTaskResult);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mCanShowResult = false;
	}
	
	private void executeTask() {
		if (Build.VERSION.SDK_INT >= 11) {
			mTask.executeOnExecutor(mExecutor, getTaskArguments());
		} else {
			mTask.execute(getTaskArguments());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Results that arrive after this point are held back until onStart. A held-back result is
        // saved with the state, so the recreated fragment delivers it.
        mCanShowResult = false;
        outState.putInt("state", mState);
        if (mTaskResult instanceof Serializable)
            outState.putSerializable("result", (Serializable) mTaskResult);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Callers must put a string resource id under "msgid" in the arguments; getArguments() is
		// used directly, so a fragment created without arguments fails here.
		int msgId = getArguments().getInt("msgid");
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getResources().getText(msgId));
		setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return dialog;
	}
}
