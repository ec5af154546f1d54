/*
 * Shows a system screen whose buttons start setup, send a CSV report or an SQLite copy of the
 * database, export, import or delete the database, and, when the application supports server
 * sending, force a send or send everything. Sending a report or database may first pass through a
 * privacy warning. showWarningOrSendDialog picks either the warning or the send dialog. The
 * warning's callback, onDontShowAgainDialogFinished, stores the user's choice and then calls
 * showSendDialog with the same id. The server status text and the force-send button are filled in
 * onResume and kept current by a preference listener that is registered in onResume and removed in
 * onPause.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import no.garvavo.diabetesdiary.ConfigBaseActivity;
import no.garvavo.diabetesdiary.ConfirmDeleteDBDialogFragment;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.DontShowAgainDialogFragment;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.backup.DatabaseFormat;
import no.garvavo.diabetesdiary.backup.DestinationProvider;
import no.garvavo.diabetesdiary.backup.ImportDialogListener;
import no.garvavo.diabetesdiary.backup.PrepareForAndSendDialogFragment;
import no.garvavo.diabetesdiary.backup.SelectFormatForExportDialogFragment;
import no.garvavo.diabetesdiary.backup.SelectFormatForImportDialogFragment;
import no.garvavo.diabetesdiary.server.ConfirmSendAllDialog;

public class SystemActivity extends ConfigBaseActivity
    implements ImportDialogListener,DontShowAgainDialogFragment.Listener {

  /**
   * These ids travel through the warning dialog as a Serializable and come back as a Long in
   * onDontShowAgainDialogFinished. showSendDialog compares against both, so any other id opens no
   * dialog.
   */
  private static final long SYSTEM_SEND_REPORT_ID = 1L;
  private static final long SYSTEM_SEND_DATABASE_ID = 2L;
  
  /**
   * Only the status text key and the sendtoserver key trigger a refresh; changes to every other
   * preference key are ignored.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals("serversendstatustext")) {
        updateServerStatus(sharedPreferences);
      }
      if (key.equals("sendtoserver")) {
        updateServerSendViewsStatus(sharedPreferences);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((DiabetesDiaryApplication) getApplication()).trackScreenView(getClass().getName(), getClass().getName());
    setContentView(R.layout.system_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    ((Button) findViewById(R.id.system_start_setup)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SystemActivity.this, SetupActivity.class);
        // The "level" extra is passed on unchanged to SetupActivity, and is 0 when the intent that
        // started this activity lacks it.
        int level = SystemActivity.this.getIntent().getIntExtra("level", 0);
        intent.putExtra("level", level);
        startActivity(intent);
      }
    });

    ((Button) findViewById(R.id.system_send_report)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWarningOrSendDialog(SYSTEM_SEND_REPORT_ID);
      }
    });

    ((Button) findViewById(R.id.system_send_database)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWarningOrSendDialog(SYSTEM_SEND_DATABASE_ID);
      }
    });

    ((Button) findViewById(R.id.system_export_database)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectFormatForExportDialogFragment.newInstance()
            .show(getSupportFragmentManager(), "dialog");
      }
    });

    ((Button) findViewById(R.id.system_import_database)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SelectFormatForImportDialogFragment.newInstance()
            .show(getSupportFragmentManager(), "dialog");
      }
    });

    ((Button) findViewById(R.id.system_delete_db)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new ConfirmDeleteDBDialogFragment().show(getSupportFragmentManager(), "dialog");
      }
    });

    // Without server sending, the two server buttons get no click listeners and the whole server
    // container is hidden. onResume and onPause make the same check, so the preference listener is
    // not registered in that case either.
    if (((DiabetesDiaryApplication) getApplication()).hasSendToServer()) {
      ((Button) findViewById(R.id.system_force_sendtoserver)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          DiabetesDiaryApplication dia = ((DiabetesDiaryApplication) getApplication());
          dia.getServerManager().forceSendNow();
          TextView statusField = (TextView) findViewById(R.id.system_server_status);
          // Resets the scrollable status field back to its first line.
          statusField.scrollTo(0, 0);
        }
      });

      ((Button) findViewById(R.id.system_force_send_all_toserver)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new ConfirmSendAllDialog().show(getSupportFragmentManager(), "dialog");
        }
      });
    } else {
      findViewById(R.id.system_server_container).setVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (((DiabetesDiaryApplication) getApplication()).hasSendToServer()) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SystemActivity.this);
      updateServerStatus(prefs);
      updateServerSendViewsStatus(prefs);
      // The views are set once from the current preferences before registering, so the screen is
      // correct even if no change arrives. The listener then keeps them in step until onPause
      // unregisters it.
      prefs.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (((DiabetesDiaryApplication) getApplication()).hasSendToServer()) {
      PreferenceManager.getDefaultSharedPreferences(SystemActivity.this)
          .unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }
  }

  @Override
  protected int[] getUserDisabledViews() {
    return new int[] {};
  }

  @Override
  protected int[] getUserGoneViews() {
    // The import and delete buttons are reported as user-gone views. The disabled list above is
    // empty.
    return new int[] { R.id.system_import_database, R.id.system_delete_db  };
  }

  @Override
  public DestinationProvider onGetImportSource() {
    return ((DiabetesDiaryApplication) getApplication()).getExportDestinationProvider();
  }

  private void updateServerStatus(SharedPreferences prefs) {
    String statusText = prefs.getString("serversendstatustext", "");
    // The prefix and a space are always prepended, so with no stored status the field shows the
    // prefix followed by a single space.
    statusText = getResources().getText(R.string.system_server_status_prefix) + " " + statusText;

    TextView statusField = (TextView) findViewById(R.id.system_server_status);
    // ScrollingMovementMethod lets the TextView scroll its own text, which is the position the
    // scrollTo(0, 0) calls reset.
    statusField.setMovementMethod(new ScrollingMovementMethod());
    statusField.setText(statusText);
  }

  private void updateServerSendViewsStatus(SharedPreferences prefs) {
    DiabetesDiaryApplication dia = ((DiabetesDiaryApplication) getApplication());
    // The prefs argument is not read here; the enabled state comes from the application object
    // instead.
    boolean sendToServer = dia.isSendToServerEnabled();
    Button forceButton = (Button) findViewById(R.id.system_force_sendtoserver);
    // When sending is off, the button is disabled with the alternative label and the status text
    // is cleared. The status shows again only when the status key changes or onResume runs
    // updateServerStatus.
    if (sendToServer) {
      forceButton.setText(getResources().getText(R.string.menu_force_sendtoserver));
      forceButton.setEnabled(true);
    } else {
      forceButton.setText(getResources().getText(R.string.menu_force_sendtoserver_disabled));
      forceButton.setEnabled(false);
      TextView statusField = (TextView) findViewById(R.id.system_server_status);
      statusField.setText("");
      statusField.scrollTo(0, 0);
    }
  }

  private void showWarningOrSendDialog(long id) {
    // Until the user answers the dialog, the stored flag is absent, so the boolean resource
    // default decides whether the warning appears.
    if (shouldShowPrivacyWarningDialog()) {
      DontShowAgainDialogFragment.newInstance(id,
          R.string.warning_send_data_title, R.string.warning_send_data_message)
          .show(getSupportFragmentManager(), "dialog");
    } else {
      showSendDialog(id);
    }
  }

  @Override
  public void onDontShowAgainDialogFinished(Serializable id, boolean showAgain) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    // Whether to show the warning again is saved under the key that shouldShowPrivacyWarningDialog
    // reads. commit() writes it before the send dialog opens.
    editor.putBoolean(this.getResources().getString(
        R.string.pref_show_send_data_privacy_warning_key), showAgain);
    editor.commit();
    // The id is cast back from the Serializable to Long and unboxed. Here it is one of the two
    // constants that showWarningOrSendDialog passed to the dialog.
    showSendDialog((Long) id);
  }

  private void showSendDialog(long id) {
    // A report is sent as CSV and the database as an SQLite3 copy. Each uses its own progress
    // message, chooser title and subject strings.
    if (id == SYSTEM_SEND_REPORT_ID) {
      PrepareForAndSendDialogFragment.newInstance(
          DatabaseFormat.CSV, R.string.preparing_registrations_to_send, getResources().getString(
              R.string.send_report_choose_method), getResources().getString(
              R.string.send_report_subject))
          .show(getSupportFragmentManager(), "dialog");
    } else if (id == SYSTEM_SEND_DATABASE_ID) {
      PrepareForAndSendDialogFragment.newInstance(
          DatabaseFormat.SQLITE3, R.string.preparing_exported_copy, getResources().getString(
              R.string.send_database_choose_method), getResources().getString(
              R.string.send_database_subject))
          .show(getSupportFragmentManager(), "dialog");
    }
  }

  private boolean shouldShowPrivacyWarningDialog() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    return prefs.getBoolean(this.getResources().getString(
        R.string.pref_show_send_data_privacy_warning_key), this.getResources()
        .getBoolean(R.bool.pref_show_send_data_privacy_warning_default));
  }
}
