/*
 * Shows a menu dialog for one account with three rows: account info, add authentication and
 * delete. onCreateView inflates the layout, and onViewCreated binds the rows, puts the account's
 * display name in the header and registers this dialog as each row's click listener. onClick casts
 * the listener to AccountsFragment and uses that fragment's MainActivity to switch screens, or
 * builds a delete confirmation on its activity, then dismisses the menu. The listener passed in
 * must be an AccountsFragment attached to a MainActivity, or the casts in onClick fail.
 */
package app.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import app.ui.DialogClickListener;
import auth.accounts.AccountEntry;
import listeners.AccountMenuListener;

/**
 * The account and listener are fixed at construction; the three row fields stay null until
 * onViewCreated binds them.
 */
public final class AccountMenuDialog extends DialogFragment implements View.OnClickListener {

    public final AccountEntry account;
    public final AccountMenuListener listener;
    public RelativeLayout accountInfoLayout;
    public RelativeLayout addAuthLayout;
    public RelativeLayout deleteLayout;

    public AccountMenuDialog(AccountMenuListener listener, AccountEntry account) {
        this.account = account;
        this.listener = listener;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.menu_dialog_fragment, container, false);
        return root;

    }

   @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        accountInfoLayout = (RelativeLayout) view.findViewById(R.id.rel_layout_acc_info);
        addAuthLayout = (RelativeLayout) view.findViewById(R.id.rel_add_authenticaton);
        deleteLayout = (RelativeLayout) view.findViewById(R.id.rel_delete_account);
        TextView headText  = (TextView)view.findViewById(R.id.rel_layout_acc_head_text);

        headText.setText(account.displayName);
        // Add authentication is offered only while at least one of the two records is missing;
        // with both present the row is GONE, so it takes no space and can't be tapped.
        if(account.getAuthenticatorRecord() != null && account.getOtpRecord() != null){
            addAuthLayout.setVisibility(View.GONE);
        }

        accountInfoLayout.setOnClickListener(this);
        addAuthLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {

       if(v.getId()== R.id.rel_layout_acc_info){

            // Every branch makes this same cast, so a listener of any other type throws
            // ClassCastException as soon as a row is tapped.
            AccountsFragment accountsFragment = (AccountsFragment)this.listener;
            AccountInfoFragment infoFragment = new AccountInfoFragment();
            infoFragment.account = account;
            // primaryStats gets the OTP record and secondaryStats the authenticator record, and
            // either may be null, as the check in onViewCreated allows.
            infoFragment.primaryStats = account.getOtpRecord();
            infoFragment.secondaryStats = account.getAuthenticatorRecord();
            ((MainActivity)accountsFragment.getActivity()).replaceFragment(infoFragment, "TAG_ACCOUNT_INFO");

        }else if(v.getId()== R.id.rel_add_authenticaton){

            AccountsFragment accountsFragment = (AccountsFragment)this.listener;
            AddAccountFragment addFragment = new AddAccountFragment();
            // Only the display name is handed to the add screen, through pendingMessage.
            addFragment.pendingMessage = account.displayName;
            ((MainActivity)accountsFragment.getActivity()).replaceFragment(addFragment, "TAG_ADD_ACCOUNT");

        }else if(v.getId()== R.id.rel_delete_account){

           AccountsFragment accountsFragment = (AccountsFragment)this.listener;
           AlertDialog.Builder builder = new AlertDialog.Builder(accountsFragment.getActivity());
           // The "(0)" placeholder in the message is replaced with the display name; for example,
           // a template "Delete (0)?" and the name "bank" give "Delete bank?".
           builder.setMessage(accountsFragment.getResources().getString(R.string.DELETE_CONFIRM_TEXT)
                   .replace("(0)", account != null ? account.displayName : ""));
           // Not cancelable, so back or an outside tap won't close it; the user has to pick OK or
           // Cancel.
           builder.setCancelable(false);
           // OK deletes through DeleteAccountListener with the fragment and account; Cancel goes
           // to DialogClickListener with code 1.
           builder.setPositiveButton(R.string.OK, new DeleteAccountListener(accountsFragment, account));
           builder.setNegativeButton(R.string.CANCEL, new DialogClickListener(1, accountsFragment));
           builder.create().show();
        } else {
           // Clicks from other views return before dismiss(), so only the three handled
           // options reach it.
           return;
        }
        // The confirmation is built on the fragment's activity and is shown before this runs, so
        // dismissing the menu leaves it open.
        dismiss();
    }
}
