package app.fragments;

import android.os.CountDownTimer;

import com.ca.sec.aa.authenticator.activity.MainActivity;

import app.authui.OtpGenerator;

import java.util.Hashtable;

/**
 * Counts down the current code's lifetime in one-second ticks. When it ends, it fetches a new code
 * and starts a fresh timer.
 */
public final class CodeCountdownTimer extends CountDownTimer{

    public final EnterPinFragment owner;
    public final OtpGenerator source;

    public CodeCountdownTimer(EnterPinFragment owner, long milis, OtpGenerator otpGenerator){
        super(milis, 1000);
        this.owner = owner;
        this.source = otpGenerator;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // The cast applies before the division. Example: 90000 ms gives 90 seconds, shown as
        // "01:30".
        int secondsLeft = (int) millisUntilFinished/1000;
        int minutes = (secondsLeft / 60);
        int seconds = secondsLeft % 60;
        this.owner.timerText.setText(String.format("%02d:%02d", minutes, seconds));
    }

    @Override
    public final void onFinish() {
        final OtpGenerator otpGen = this.source;
        final EnterPinFragment fragment = this.owner;
        try {
            // Codes are refreshed while initialMode is below the repeat count (TITR, 5 by
            // default), and each refresh adds one. Then the screen returns to the account list.
            if (fragment.initialMode < OtpGenerator.repeatCount) {
                fragment.initialMode = fragment.initialMode + 1;
                Hashtable otpData = fragment.otpData = otpGen.generateCode();

                fragment.otpText.setText((CharSequence) otpData.get("KEY_CODE"));

                // KEY_TIME_LEFT holds seconds as a string. A non-numeric value throws, which is
                // swallowed, and no new timer starts.
                int countDownMillis = Integer.parseInt((String) fragment.otpData.get("KEY_TIME_LEFT")) * 1000;

                fragment.countDownTimer = new CodeCountdownTimer(fragment, countDownMillis, otpGen);
                fragment.countDownTimer.start();
                fragment.timerText.setText("00:0");
            }
            else {
                fragment.returnToList = true;
                // The list must not open the single account again by itself.
                AccountsFragment list = new AccountsFragment();
                list.autoOpenPending = false;
                ((MainActivity)fragment.getActivity()).showFragment(list, "TAG_LIST_ACCOUNTS");
            }
        }
        catch (Exception ex) {
            // A failed code refresh is ignored
        }
    }
}
