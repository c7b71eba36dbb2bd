package app.ui;

import android.view.View;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.NotificationActivity;

import app.accounts.AccountType;
import app.fragments.ManualProvisionFragment;
import auth.accounts.Account;

/**
 * Runs on a device flagged as rooted. When the account the request names denies rooted devices
 * (its deny-rooted setting or a marker in its URL), the rooted views replace the allow and deny
 * choices and only OK (a denial) and back remain. Otherwise the request shows as usual.
 */
public final class RootCheckTask {
    public final NotificationActivity activity;

    public RootCheckTask(NotificationActivity activity) {
        this.activity = activity;
    }

    public final boolean isBlocked() {
        String key = (activity.pushData.get("userId") + "::" + activity.pushData.get("orgId") + "::"
            + activity.pushData.get("hostName")).toLowerCase();
        for (AccountType type : new AccountType[]{AccountType.Authenticator, AccountType.OTP}) {
            try {
                Account account = activity.getHelper().getAccount(key, type);
                if (account != null && (account.denyRootedJailbroken
                    || account.url != null && ManualProvisionFragment.isRootedUrl(account.url))) {
                    return true;
                }
            } catch (Exception e) {
                // no such account of this type
            }
        }
        return false;
    }

    public final void execute() {
        NotificationActivity a = activity;
        boolean blocked = isBlocked();
        int shown = blocked ? View.GONE : View.VISIBLE;
        int rooted = blocked ? View.VISIBLE : View.GONE;
        a.bottomLayout.setVisibility(shown);
        a.userInfoText.setVisibility(shown);
        a.authInfoText.setVisibility(shown);
        a.cancelButton.setVisibility(shown);
        a.rootedText.setVisibility(rooted);
        a.rootedInfoText.setVisibility(rooted);
        a.submitButton.setVisibility(rooted);
        a.backArrowImage.setVisibility(rooted);
        if (blocked) {
            a.rootedInfoText.setText(R.string.SECURITY_CODE_BLOCK);
            a.backArrowImage.setOnClickListener(v -> a.finish());
        }
    }
}
