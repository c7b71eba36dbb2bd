/*
 * Shows the details of one account, merging its OTP record (primaryStats) and push record
 * (secondaryStats) into one set of values. The caller must set account and the two record fields
 * before the view is created, because onCreateView binds the text views and then calls refresh,
 * which reads them. Either record may be null, but account may not. refresh also looks for a
 * stored logo image named after a hash of the account key and falls back to a default drawable.
 */
package app.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.authui.AccountUtils;
import app.uri.OnTouchHandler;
import crypto.HashUtils;
import auth.accounts.AccountEntry;
import auth.accounts.BaseRecord;
import auth.otp.OtpRecord;
import auth.push.AuthenticatorRecord;
import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.io.File;

public class AccountInfoFragment extends BaseFragment {
    public ImageView logoView;
    public TextView creationDateView;
    public TextView expireDateView;
    public TextView lastUsedView;
    public TextView usesView;
    public TextView credentialsView;
    public TextView deviceIdView;
    public TextView nameView;
    public TextView orgView;

    public AccountEntry account;
    public OtpRecord primaryStats;
    public AuthenticatorRecord secondaryStats;
    public Bitmap logoBitmap = null;
    public String logoPath = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.account_info_fragment, container, false);
        ((MainActivity) getActivity())
                .updateButtons(true, false, null,
                        getString(R.string.TITLE_ACCOUNT_INFO),
                        false, null, false, null);

        this.credentialsView = rootView.findViewById(R.id.tv_credentials);
        this.creationDateView = rootView.findViewById(R.id.tv_creation_date);
        this.expireDateView = rootView.findViewById(R.id.tv_expire_date);
        this.lastUsedView = rootView.findViewById(R.id.tv_lastused);
        this.usesView = rootView.findViewById(R.id.tv_no_of_uses);
        this.deviceIdView = rootView.findViewById(R.id.tv_device_id);
        this.logoView = rootView.findViewById(R.id.img_logo);
        this.nameView = rootView.findViewById(R.id.tv_info_name);
        this.orgView = rootView.findViewById(R.id.tv_info_org);

        this.rootView.setOnTouchListener(new OnTouchHandler(1, this));

        this.refresh();
        return this.rootView;
    }

    @Override
    public final void refresh() {

        // Either record may be absent, and each value below picks or combines whichever records
        // are present.
        BaseRecord pr = primaryStats;
        BaseRecord sr = secondaryStats;

        String credentials = "";
        // With both records the label is the push label, a comma, then the account type; with
        // neither record it stays empty.
        if (pr != null && sr != null) {
            credentials = this.getString(R.string.CRED_PUSH) + ", " + account.accountType;
        } else if (sr != null) {
            credentials = this.getString(R.string.CRED_PUSH);
        } else if (pr != null) {
            credentials = account.accountType;
        }
        credentialsView.setText(credentials);

        // Creation time comes from the OTP record. The push record is used only when that gives 0,
        // either because the OTP record is missing or because its time is unset.
        long creationDate = (pr != null) ? pr.createdTime : 0;
        if (sr != null && creationDate == 0) {
            creationDate = sr.createdTime;
        }
        creationDateView.setText(
                AccountUtils.formatDate(creationDate));

        // Expiry prefers the OTP record outright, even when its value is 0; the push record is
        // used only when there is no OTP record.
        long expiryDate = (pr != null) ? pr.expiryTime : ( (sr != null) ? sr.expiryTime : 0 );
        expireDateView.setText(
                AccountUtils.formatDate(expiryDate));

        long lastUsedDate = (pr != null) ? pr.lastUsedTime : 0;
        // The later of the two last-used times wins, so a push use after the last OTP use is the
        // one shown.
        if (sr != null && sr.lastUsedTime > lastUsedDate) {
            lastUsedDate = sr.lastUsedTime;
        }
        lastUsedView.setText(
                AccountUtils.formatDate(lastUsedDate));

        // Uses are summed over both records: 3 OTP uses and 2 push uses show 5.
        int useCounts = (pr != null) ? pr.useCount : 0;
        if (sr != null) {
            useCounts += sr.useCount;
        }
        usesView.setText("" + useCounts);

        String expiryKey = account.expiry;
        String deviceId = "NA";
        // Only the first and last four characters are shown, so "ABCDEFGHIJ" becomes "ABCD . . . .
        // . GHIJ". Short values overlap instead of being trimmed, so "ABC" gives "ABC . . . . .
        // ABC"; a null value shows NA.
        if (expiryKey != null) {
            deviceId = expiryKey.substring(0, Math.min(expiryKey.length(), 4))
                    + " . . . . . "
                    + expiryKey.substring(Math.max(expiryKey.length() - 4, 0));
        }
        deviceIdView.setText(deviceId);

        nameView.setText(account.displayName);
        orgView.setText(account.org);

        ContextWrapper contextWrapper = new ContextWrapper(this.getActivity());
        // Logos live in the app's private directory, named by the hash of the lower-cased account
        // key plus .png.
        File dir = contextWrapper.getDir("CA_ACCOUNT_IMG_DIR", Context.MODE_PRIVATE);
        String t = HashUtils.hash(account.getKey().toLowerCase()) + ".png";
        File file = new File(dir, t);
        // logoPath is only ever set here and never cleared, so once a file has been found it stays
        // non-null on later refreshes.
        if (file.exists()) {
            logoPath = file.getAbsolutePath();
        }

        // The bitmap is loaded through AccountUtils by account key, not from logoPath; a null
        // result falls through to the default logo.
        if (logoPath != null) {
            Log.i("IN iconsmall not null",
                    "img path-> "
                            + dir
                            + "/"
                            + HashUtils.hash(account.getKey().toLowerCase())
                            + ".png");
            logoBitmap = AccountUtils.loadAccountImage(getContext(), account.getKey());
        }

        // A loaded logo is drawn cropped to a circle.
        if (logoBitmap != null) {
            logoView.setImageBitmap(
                    AccountUtils.toCircleBitmap(logoBitmap));
        } else {
            // assign default image resource
            logoView.setImageResource(R.drawable.ca_new_logo);
        }
    }
}
