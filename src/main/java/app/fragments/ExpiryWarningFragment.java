/*
 * Dialog stating when an account's OTP record expired or will expire. The text is red once the
 * date has passed and orange when fewer than five days remain. The constructor captures the
 * account's OTP record, and onViewCreated works out the text and colour from it against the
 * current time.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.authui.AccountUtils;
import app.ui.compat.ClickDispatcher;
import auth.accounts.AccountEntry;
import auth.otp.OtpRecord;
import com.ca.sec.aa.authenticator.R;

/** Dialog fragment for warning the user about expiring tokens */
public final class ExpiryWarningFragment extends DialogFragment {
    public final AccountEntry account;
    public final OtpRecord expiryInfo;
    public final boolean alreadyExpired;
    /**
     * Warning window in days, converted to milliseconds below.
     */
    public final int warningThresholdDays = 5;

    public TextView headTextView;
    public Button okButton;
    public TextView expireInfoView;

    public int expiryState;

    /**
     * When the date has passed, expireInfo picks either a generic expired message (true) or an
     * "expired on" date (false).
     */
    public ExpiryWarningFragment(AccountEntry account, boolean expireInfo) {
        this.account = account;
        this.alreadyExpired = expireInfo;
        this.expiryInfo = this.account.getOtpRecord();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.warning_layout, container, false);
    }


    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        this.expireInfoView = (TextView) rootView.findViewById(R.id.acc_expire_info);
        this.headTextView = (TextView) rootView.findViewById(R.id.acc_head_txt);
        this.okButton = (Button) rootView.findViewById(R.id.btn_ok);

        // set the row title to display name
        this.headTextView.setText(account.displayName);

        String expireText = null;
        // A missing OTP record gives 0, which is treated as already expired.
        long expiryDate = (this.expiryInfo != null) ? this.expiryInfo.expiryTime : 0;
        long currentDate = System.currentTimeMillis();
        if (expiryDate < currentDate) {
            // already expired
            expiryState = 0;
            if (this.alreadyExpired) {
                // account expired notification
                expireText = getContext().getResources().getString(R.string.ERR_ACCOUNT_EXPIRED);
            } else {
                expireText =
                        getContext().getResources().getString(R.string.EXPIRED_ON)
                                + " "
                                + AccountUtils.formatDate(expiryDate);
            }

        } else {
            long daysRemaining = expiryDate - System.currentTimeMillis();
            // daysRemaining holds milliseconds. One day is 86,400,000 ms, so the limit is
            // 432,000,000 ms, and this int product stays in range. Three days left, 259,200,000
            // ms, shows the warning.
            if (daysRemaining < 86400000 * this.warningThresholdDays) {
                // expiry warning
                expiryState = 1;
                expireText =
                        getContext().getResources().getString(R.string.EXPIRES_ON)
                                + " "
                                + AccountUtils.formatDate(expiryDate);
            }
        }

        this.expireInfoView.setText(expireText);
        // State 0 draws the text red; any other state draws it orange.
        if (expiryState == 0) {
            // already expired mark red
            this.expireInfoView.setTextColor(this.getResources().getColor(R.color.red));
        } else {
            // almost expired mark orange
            this.expireInfoView.setTextColor(this.getResources().getColor(R.color.orange));
        }

        this.okButton.setOnClickListener(new ClickDispatcher(2, this));
    }
}
