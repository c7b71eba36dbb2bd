/*
 * Lists the stored accounts, and on each refresh may first import accounts from an older OTP
 * application through its content provider. refresh runs the import and then reloads all accounts
 * from the activity's helper into the accounts field. Both the list adapter and onItemClick index
 * that field, so their positions match. With accounts present it shows the list and opens a lone
 * OTP account once; with none it switches to the add-account screen. openAccount decides what a
 * chosen account opens: an expiry dialog, the PIN screen or the account info screen.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.AccountAdapter;
import listeners.AccountMenuListener;
import app.tasks.AuthTaskRunner;
import app.ui.compat.FragmentHostActivity;
import crypto.HashUtils;
import auth.accounts.AccountEntry;
import auth.accounts.TokenException;
import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment listing the stored accounts, which also migrates accounts from the older OTP
 * application when it is installed
 */
public class AccountsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AccountMenuListener {

    public ListView listView;
    /**
     * Raw list of AccountEntry objects, replaced on each successful load; items are cast back to
     * AccountEntry when read.
     */
    public ArrayList accounts;
    /**
     * Starts true and is cleared at the first auto-open attempt, so a single account is opened
     * automatically at most once per fragment instance.
     */
    public boolean autoOpenPending = true;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        this.rootView = inflater.inflate(R.layout.accounts_layout, container, false);

        // The whole screen, including the migration check, is built in refresh, so each later
        // refresh repeats it.
        this.refresh();
        return this.rootView;
    }

    @Override
    public final void refresh() {
        // start of the accounts migration from the older OTP application
        boolean migrationsuccessful = false;
        PackageManager packageManager = ( (MainActivity) getActivity() ).getPackageManager();
        boolean accmigrationfrom;
        try {
            // Migration is tried only when the older OTP package is installed with versionCode 48
            // or higher and is signed as this app is. An absent package skips it.
            accmigrationfrom = packageManager.getPackageInfo("com.arcot.otp1", 0).versionCode >= 48
                    && packageManager.checkSignatures(( (MainActivity) getActivity() ).getPackageName(), "com.arcot.otp1")
                    == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing older package simply disables migration.
            accmigrationfrom = false;
        }
        // Any exception inside the migration ends in the catch below, including a null Bundle from
        // the provider call. That catch only logs, and the account list is still loaded
        // afterwards.
        if (accmigrationfrom)
            try {
                ( (MainActivity) getActivity() )
                        .grantUriPermission(
                                "com.arcot.otp1.storage.CustomContentProvider",
                                Uri.parse("content://com.arcot.otp1.storage.CustomContentProvider/arcotcp"),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The provider is first asked whether a migration already succeeded; rows are read
                // only when it answers false.
                Bundle test =
                        ( (MainActivity) getActivity() )
                                .getContentResolver()
                                .call(
                                        Uri.parse("content://com.arcot.otp1.storage.CustomContentProvider/arcotcp"),
                                        "MigrationSuccessful",
                                        null,
                                        null);
                // Bundle.getBoolean returns false when the key is missing, so an answer without
                // the key also leads to a migration attempt.
                boolean migration = test.getBoolean("MigrationSuccessful");

                if (!migration) {
                    // accounts exposed by the older application's content provider
                    Cursor accmatacc =
                            ( (MainActivity) getActivity() )
                                    .getContentResolver()
                                    .query(
                                            Uri.parse("content://com.arcot.otp1.storage.CustomContentProvider/arcotcp"),
                                            null,
                                            null,
                                            null,
                                            ( (MainActivity) getActivity() ).getApplicationContext().getPackageName());
                    // Counts rows that both parsed and saved, so the total can be compared with
                    // the cursor's row count.
                    int count = 0;
                    // A null cursor shows no toast and goes straight on to the account list load.
                    if (accmatacc != null) {
                        if (accmatacc.getCount() > 0) {
                            while (accmatacc.moveToNext()) {
                                try {
                                    String jsonString =
                                            accmatacc.getString(accmatacc.getColumnIndexOrThrow("data"));
                                    // A row whose data column fails to parse throws here, before
                                    // the save. The catches below skip it without counting it, and
                                    // the loop moves on to the next row.
                                    HashUtils.parseAccountData(jsonString);
                                    ((MainActivity) getActivity()).getHelper().saveAccount(HashUtils.parseAccountData(jsonString));
                                    count++;
                                } catch (TokenException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // If every row imports, the old provider is told to set its flag, so
                            // later refreshes skip migration, and the start screen follows. A
                            // partial import leaves the flag unset (the start screen would migrate
                            // again at once). An empty cursor shows no toast.
                            if (count != 0) {
                                // With 3 rows and 3 saved the import counts as complete; with 3
                                // rows and 2 saved it is partial.
                                if (count == accmatacc.getCount()) {
                                    migrationsuccessful = true;
                                    Toast.makeText(
                                            ( (MainActivity) getActivity() ).getApplicationContext(),
                                            "Accounts migrated from Acme Token application successfully",
                                            Toast.LENGTH_LONG)
                                            .show();
                                    ( (MainActivity) getActivity() )
                                            .getContentResolver()
                                            .call(
                                                    Uri.parse(
                                                            "content://com.arcot.otp1.storage.CustomContentProvider/arcotcp"),
                                                    "SetMigrationSuccessful",
                                                    String.valueOf(true),
                                                    null);
                                } else {
                                    Toast.makeText(
                                            ( (MainActivity) getActivity() ).getApplicationContext(),
                                            "Accounts migrated from Acme Token application partially",
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                // Rows existed but none were saved, so failure is reported.
                                Toast.makeText(
                                        ( (MainActivity) getActivity() ).getApplicationContext(),
                                        "Accounts migration from Acme Token application failed",
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        // The cursor is closed after the loop, and also when it had no rows.
                        accmatacc.close();
                    } else migrationsuccessful = false;
                }
            } catch (Exception e) {
                // Migration failures are only logged at debug level; no toast is shown.
                Log.d(
                        MainActivity.class.getName(),
                        "Exception at fetch and Store accounts :" + e.toString());
            }
        // end of the accounts migration
        if (migrationsuccessful) {
            // A ProgressTask with an AuthTaskRunner bound to the activity runs only after a
            // complete import; a partial or skipped import does not start it.
            AuthTaskRunner runner = new AuthTaskRunner((MainActivity) getActivity());
            (new ProgressTask(2, runner)).execute(new Context[]{});
        }
        // initialize the controls
        this.listView = (ListView) this.rootView.findViewById(R.id.listview_accounts);
        // If loading fails, accounts keeps its earlier value. On the first refresh it stays null,
        // which leads into the no-accounts branch.
        try {
            accounts =
                    new ArrayList(Arrays.asList( ( (MainActivity) getActivity() ).getHelper().getAllAccounts() ));
        } catch (TokenException e) {
            e.printStackTrace();
        }

        // check if there are accountEntries
        if (accounts != null && accounts.size() >= 1) {
            // update buttons displayed on the title bar
            ( (MainActivity) getActivity() )
                    .updateButtons(
                            false,
                            false,
                            null,
                            getString(R.string.ACCOUNTS),
                            true,
                            null,
                            true,
                            getString(R.string.ADDACCOUNT));
            // The list is shown and the empty-state layout hidden.
            this.listView.setVisibility(View.VISIBLE);
            this.rootView.findViewById(R.id.layout_no_accounts).setVisibility(View.GONE);

            // populate the listview with accounts
            AccountAdapter adapter = new AccountAdapter(accounts, this.getActivity(), this);
            // A new adapter is built over the fresh list on every refresh, and taps come back to
            // onItemClick.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            // if there is a single account, open it
            if (accounts.size() == 1 && autoOpenPending) {
                // verify if this is an OTP account
                // consider only OTP account for automatic opening
                autoOpenPending = false;
                // The auto-open flag is already cleared at this point. A single push-only account
                // is not opened, yet it still uses up the one auto-open.
                AccountEntry a = ( (AccountEntry) accounts.get(0) );
                if (a.getOtpRecord() != null) {
                    // open account
                    this.openAccount(a);
                }
            }
        } else {
            // no accounts, display Add Account screen
            this.rootView.findViewById(R.id.layout_no_accounts).setVisibility(View.GONE);
            ((MainActivity) getActivity()).replaceFragment(new AddAccountFragment(), "TAG_ADD_ACCOUNT");
        }
    }

    /**
     * An account with an OTP record always goes the OTP way, even if it also has a push record;
     * only push-only accounts open the info screen.
     */
    public final void openAccount(AccountEntry a) {
        BaseFragment detailfrag;
        MainActivity mainActivity1;
        String tag;
        if (a.getOtpRecord() != null) {
            // Both sides are milliseconds. An expired OTP account shows the warning dialog,
            // flagged as already expired, instead of the PIN screen.
            if (a.getOtpRecord().expiryTime < System.currentTimeMillis()) {
                ExpiryWarningFragment ewf = new ExpiryWarningFragment(a, true);
                // The dialog is shown through the support fragment manager, so the context must be
                // a FragmentHostActivity or the cast fails.
                FragmentManager fragmentManager = ( (FragmentHostActivity) getContext() ).getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                ewf.show(transaction, null);
                return;
            }

            // open the OTP fragment
            detailfrag = new EnterPinFragment();
            ( (EnterPinFragment) detailfrag ).loadAccount(a);
            mainActivity1 = ( (MainActivity) getActivity() );
            tag = "TAG_OTP_GENERATOR";
        } else if (a.getAuthenticatorRecord() != null) {
            // open the Account Info fragment
            detailfrag = new AccountInfoFragment();
            ( (AccountInfoFragment) detailfrag ).account = a;
            ( (AccountInfoFragment) detailfrag ).primaryStats = a.getOtpRecord();
            ( (AccountInfoFragment) detailfrag ).secondaryStats = a.getAuthenticatorRecord();
            // This branch is reached only without an OTP record, so the info screen receives a
            // null primaryStats and shows push values alone.
            mainActivity1 = ( (MainActivity) getActivity() );
            tag = "TAG_ACCOUNT_INFO";
        } else {
            // An account with neither record opens nothing.
            return;
        }
        ( mainActivity1 ).replaceFragment(detailfrag, tag);
    }

    // AccountMenuListener method implementation
    @Override
    public final void onAddAccount() {
        // open the AddAccount fragment
        ( (MainActivity) getActivity() ).replaceFragment(new AddAccountFragment(), "TAG_ADD_ACCOUNT");
    }

    /**
     * position indexes the same list that was handed to the adapter, so it maps straight to the
     * tapped account.
     */
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // get the selected account
        AccountEntry a = ( (AccountEntry) accounts.get(position) );

        // open the account
        this.openAccount(a);
    }
}
