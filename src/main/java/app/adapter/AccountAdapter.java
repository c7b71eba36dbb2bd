/*
 * Builds the rows of a list of accounts. Each row shows an AccountEntry's display name, and its
 * menu button opens an AccountMenuDialog for that entry, which reports to the shared
 * AccountMenuListener. The activity must be a FragmentHostActivity, because the dialog is shown
 * through its fragment manager.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;


import app.fragments.AccountMenuDialog;
import app.ui.compat.FragmentHostActivity;
import auth.accounts.AccountEntry;
import com.ca.sec.aa.authenticator.R;
import listeners.AccountMenuListener;

import java.util.ArrayList;

/** The account list's rows: each account's name and a button that opens its AccountMenuDialog */
public final class AccountAdapter extends BaseAdapter {
    /**
     * This is a raw list, and every element must be an AccountEntry because getView casts it.
     */
    public final ArrayList accounts;
    public final Activity activity;
    public final AccountMenuListener listener;

    public AccountAdapter(ArrayList accounts, Activity activity, AccountMenuListener listener) {
        this.accounts = accounts;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final int getCount() {
        return accounts.size();
    }

    @Override
    public final Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are only positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        // A recycled row keeps its old views, so the name and click listener below are set on
        // every call to replace the previous account's values.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.account_list_item, parent, false);
        }
        final AccountEntry account = (AccountEntry) accounts.get(position);
        ((TextView) row.findViewById(R.id.tv_account_name)).setText(account.displayName);
        row.findViewById(R.id.btn_account_menu).setOnClickListener(v -> new AccountMenuDialog(listener, account)
                .show(((FragmentHostActivity) activity).getSupportFragmentManager().beginTransaction(), null));
        return row;
    }
}
