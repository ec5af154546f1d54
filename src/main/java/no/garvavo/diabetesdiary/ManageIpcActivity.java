/*
 * Lets the user see which other apps may talk to the diary over IPC, and answer new authorization
 * requests from them. onCreate fills two lists from IpcAuthorizationManager, each backed by its
 * own IpcAdapter: authorized apps in R.id.list and pending ones in R.id.pending_list. The
 * launching intent, and any later one delivered through onNewIntent, is held in the static
 * sAuthorizationIntent. onStart turns that intent into a confirm/decline dialog for the requesting
 * package. Each action that changes an authorization updates the on-screen adapter first and then
 * the stored entry through a fresh IpcAuthorizationManager.
 */
package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.ipc.IntentIpcService;
import no.garvavo.diabetesdiary.ipc.IpcAuthorizationManager;
import no.garvavo.diabetesdiary.ipc.IpcConsumer;
import no.garvavo.diabetesdiary.ipc.IpcService;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class ManageIpcActivity extends AppCompatActivity {
    /**
     * The static request not yet answered, shared by every instance of the activity. A dialog
     * handler clears it only when no newer intent replaced it while that dialog was open.
     */
    private static Intent sAuthorizationIntent = null;
    /**
     * Dialog for the request being answered. onStart checks isShowing on it so a second dialog is
     * never stacked on a visible one.
     */
    private AlertDialog sAuthorizationDialog;

    /**
     * Adapter over IpcConsumer entries. A row shows an authorize button or an enable switch
     * depending on the entry's pending flag.
     */
    private class IpcAdapter extends BaseAdapter {
        private List<IpcConsumer> mItems;

        IpcAdapter() {
            super();
            mItems = new LinkedList<IpcConsumer>();
        }

        @Override
        public void notifyDataSetChanged() {
            // Divider visibility always follows the pending list, whichever of the two adapters
            // changed. The null check covers setItems during onCreate, which runs before the
            // adapters are attached to their lists.
            if ((IpcAdapter)((ListView)findViewById(R.id.pending_list)).getAdapter() != null) {
                if (((IpcAdapter)((ListView)findViewById(R.id.pending_list)).getAdapter()).isEmpty()) {
                    findViewById(R.id.pending_divider).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.pending_divider).setVisibility(View.VISIBLE);
                }
            }
            super.notifyDataSetChanged();
        }

        public void setItems(List<IpcConsumer> newItems) {
            if (newItems == null)
                throw new NullPointerException();
            // The given list is kept as is, so later add, remove and set calls change the list the
            // manager returned.
            mItems = newItems;
            notifyDataSetChanged();
        }

        public void addItem(IpcConsumer newItem) {
            if (newItem == null)
                throw new NullPointerException();
            if (mItems != null) {
                mItems.add(newItem);
            }
            notifyDataSetChanged();
        }

        public void removeItem(IpcConsumer newItem) {
            if (newItem == null)
                throw new NullPointerException();
            if (mItems != null) {
                mItems.remove(newItem);
            }
            notifyDataSetChanged();
        }

        public void modifyItem(IpcConsumer newItem, boolean enabled) {
            if (newItem == null)
                throw new NullPointerException();
            if (mItems != null) {
                // The consumer must already be in the list, matched by indexOf. Otherwise indexOf
                // gives -1 and set throws IndexOutOfBoundsException. The value stored is whatever
                // setEnabled returns.
                mItems.set(mItems.indexOf(newItem), newItem.setEnabled(enabled));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public IpcConsumer getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the list has no stable ids to track rows by.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final IpcConsumer ipcConsumer = getItem(i);
            // Views are recycled, so both branches below set all three visibilities rather than
            // relying on the layout's defaults.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.ipc_list_item, null);

            if (ipcConsumer.getPending()) {
                view.findViewById(R.id.autorizeButton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.enableSwitch).setVisibility(View.GONE);
                view.findViewById(R.id.authorization).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.autorizeButton).setVisibility(View.GONE);
                view.findViewById(R.id.enableSwitch).setVisibility(View.VISIBLE);
                view.findViewById(R.id.authorization).setVisibility(View.VISIBLE);
            }
            if (!ipcConsumer.getPending()) {
                // Only authorized rows offer removal on long press. Pending rows are handled
                // through the authorize button.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder ad = new AlertDialog.Builder(ManageIpcActivity.this);
                        ad.setTitle(getApplicationContext().getResources().getString(R.string.pref_screen_ipc_remove_entry));
                        ad.setMessage(getApplicationContext().getResources().getString(R.string.pref_screen_ipc_remove_authorization));
                        ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes removes the row and then deletes the stored authorization.
                                // No does nothing.
                                IpcAuthorizationManager manager = new IpcAuthorizationManager(ManageIpcActivity.this);
                                ((IpcAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).removeItem(ipcConsumer);
                                manager.removeAuthorization(ipcConsumer);
                            }
                        });
                        ad.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        ad.create().show();
                        return true;
                    }
                });
            }

            ((TextView) view.findViewById(R.id.name)).setText(ipcConsumer.getName());
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(ipcConsumer.getIcon());

            ((ToggleButton) view.findViewById(R.id.enableSwitch)).setChecked(ipcConsumer.getEnabled());
            ((ToggleButton) view.findViewById(R.id.enableSwitch)).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getApplication(), getClass().getSimpleName(), "EnableSwitch") {
                @Override
                public void onClick(View view) {
                    // ToggleButton flips its checked state before calling onClick, so this is
                    // already the new state.
                    boolean status = ((ToggleButton)view).isChecked();
                    IpcAuthorizationManager manager = new IpcAuthorizationManager(ManageIpcActivity.this);
                    ((IpcAdapter) ((ListView)findViewById(R.id.list)).getAdapter()).modifyItem(ipcConsumer, status);
                    manager.changeAuthorizationEnabled(ipcConsumer, status);
                }
            });

            ((Button) view.findViewById(R.id.autorizeButton)).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getApplication(), getClass().getSimpleName(), "AutorizeButton") {
                @Override
                public void onClick(View view) {
                    // Authorizing moves the entry from the pending list to the authorized list on
                    // screen, then clears its pending flag in storage.
                    IpcAuthorizationManager manager = new IpcAuthorizationManager(ManageIpcActivity.this);
                    ((IpcAdapter) ((ListView)findViewById(R.id.pending_list)).getAdapter()).removeItem(ipcConsumer);
                    ((IpcAdapter) ((ListView)findViewById(R.id.list)).getAdapter()).addItem(ipcConsumer);
                    manager.changeAuthorizationPending(ipcConsumer, false);
                }
            });

            return view;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A request that arrives while a dialog is showing stays in sAuthorizationIntent. The
        // confirm or decline handler reaches it later by calling onStart again.
        if (sAuthorizationDialog == null || !sAuthorizationDialog.isShowing()) {
            if (sAuthorizationIntent != null) {
                IpcAuthorizationManager manager = new IpcAuthorizationManager(this);
                // Without a PACKAGE_IDENTIFIER extra no dialog is built, and the intent stays
                // held.
                String identifer = sAuthorizationIntent.getStringExtra("PACKAGE_IDENTIFIER");
                if (identifer != null) {
                    final IpcConsumer ipcConsumer = new IpcConsumer(getApplicationContext(), identifer, true, false);
                    // The intent is captured here so the handlers can tell later whether
                    // sAuthorizationIntent was replaced meanwhile.
                    final Intent authorizationIntent = sAuthorizationIntent;
                    // A package the manager already knows gets no dialog. sAuthorizationIntent is
                    // left set in that case.
                    if (manager.hasAuthorization(ipcConsumer)) return;

                    View layout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ipc_authorize_dialog, (ViewGroup) findViewById(R.layout.ipc_manage_activity));
                    ((TextView) layout.findViewById(R.id.authorize_name)).setText(ipcConsumer.getName());
                    ((TextView) layout.findViewById(R.id.authorize_text)).setText(ipcConsumer.getName() + " " + getResources().getString(R.string.ipc_authorization_request));
                    ((ImageView) layout.findViewById(R.id.authorize_image)).setImageDrawable(ipcConsumer.getIcon());
                    ((Button) layout.findViewById(R.id.confirm)).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getApplication(), getClass().getSimpleName(), "AuthCOnfirm") {
                        @Override
                        public void onClick(View view) {
                            // Authorized first, so the held message passes its check below.
                            IpcAuthorizationManager manager = new IpcAuthorizationManager(ManageIpcActivity.this);
                            ((IpcAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).addItem(ipcConsumer);

                            manager.addAuthorization(ipcConsumer);
                            // A request carrying a Message under AUTHORIZATION_MESSAGE is handed
                            // to IpcService.messageChecking. Any other request is turned into a
                            // Record and stored directly.
                            Parcelable authorizationMessage = authorizationIntent.getExtras().getParcelable("AUTHORIZATION_MESSAGE");
                            if (authorizationMessage != null) {
                                Message message = (Message)authorizationIntent.getExtras().getParcelable("AUTHORIZATION_MESSAGE");
                                new IpcService();
                                IpcService.messageChecking(message);
                            } else {
                                // constructRecord can return null, in which case nothing is
                                // written.
                                Record r = (new IntentIpcService()).constructRecord(authorizationIntent);
                                if (r != null) {
                                    SyncDBSession syncDB = null;
                                    // The session is closed in finally, so it is released even if
                                    // addRecord throws.
                                    try {
                                        syncDB = new SyncDBSession(((no.garvavo.diabetesdiary.DiabetesDiaryApplication) getApplicationContext()).getDBInstance());
                                        syncDB.addRecord(r);
                                    } finally {
                                        if (syncDB != null)
                                            syncDB.close();
                                    }
                                }
                            }
                            sAuthorizationDialog.dismiss();
                            // Example: request A is shown, then request B arrives through
                            // onNewIntent. Answering A finds sAuthorizationIntent is B, not A, so
                            // onStart runs again and shows B. Without a newer request the field is
                            // cleared, so A is not asked again.
                            if (sAuthorizationIntent == authorizationIntent)
                                sAuthorizationIntent = null;
                            else
                                ManageIpcActivity.this.onStart();
                        }
                    });
                    ((Button) layout.findViewById(R.id.decline)).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getApplication(), getClass().getSimpleName(), "AuthDecline") {
                        @Override
                        public void onClick(View view) {
                            // Declining still stores an entry, marked pending. The app then
                            // appears in the pending list, where it can be authorized later.
                            ipcConsumer.setPending(true);
                            IpcAuthorizationManager manager = new IpcAuthorizationManager(ManageIpcActivity.this);
                            ((IpcAdapter) ((ListView) findViewById(R.id.pending_list)).getAdapter()).addItem(ipcConsumer);

                            manager.addAuthorization(ipcConsumer);
                            sAuthorizationDialog.dismiss();
                            if (sAuthorizationIntent == authorizationIntent)
                                sAuthorizationIntent = null;
                            else
                                ManageIpcActivity.this.onStart();
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(layout);
                    sAuthorizationDialog = builder.create();
                    sAuthorizationDialog.show();
                }
            }
        }
    }
    @Override
    protected void onStop() {
        // Only the dialog is dismissed. sAuthorizationIntent is kept, so the next onStart shows
        // the same request again.
        super.onStop();
        if (sAuthorizationDialog != null && sAuthorizationDialog.isShowing()) {
            sAuthorizationDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces any held request that has not been answered yet. onStart is called directly so
        // a dialog can appear while the activity is already running.
        sAuthorizationIntent = intent;
        onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DiabetesDiaryApplication)getApplication()).trackScreenView(getClass().getName(), getClass().getName());
        setContentView(R.layout.ipc_manage_activity);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Every creation treats the launching intent as a request to answer. onStart, which
        // follows onCreate, decides whether a dialog is shown.
        sAuthorizationIntent = getIntent();

        IpcAdapter adapter = new IpcAdapter();
        IpcAdapter pendingAdapter = new IpcAdapter();
        IpcAuthorizationManager manager = new IpcAuthorizationManager(ManageIpcActivity.this);
        ArrayList<IpcConsumer> authorizedApps = manager.getAuthorizedApps();
        ArrayList<IpcConsumer> pendingApps = manager.getPendingApps();
        adapter.setItems(authorizedApps);
        pendingAdapter.setItems(pendingApps);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        ((ListView) findViewById(R.id.pending_list)).setAdapter(pendingAdapter);
        // Set explicitly here because the adapters' own divider update ran before they were
        // attached to the lists.
        if (((IpcAdapter)((ListView)findViewById(R.id.pending_list)).getAdapter()).isEmpty()) {
            findViewById(R.id.pending_divider).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pending_divider).setVisibility(View.VISIBLE);
        }
    }
}
