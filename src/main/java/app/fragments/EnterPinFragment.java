package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.authui.AccountUtils;
import app.authui.OtpGenerator;
import app.ui.compat.ClickDispatcher;
import app.ui.compat.FragmentHostActivity;
import app.uri.OnTouchHandler;

import auth.accounts.AccountEntry;

import listeners.ModeListener;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.ca.sec.aa.authenticator.activity.SplashScreen;
import communication.Communicator;

import core.AppContextHolder;
import domain.DomainUtil;

import java.util.Hashtable;

/**
 * Shows PIN and challenge entry for one account and, after submit, the generated code with a
 * countdown. In mode 2 the challenge field is hidden.
 */
public class EnterPinFragment extends BaseFragment implements ModeListener {

    public AccountEntry account;

    public EditText pinField, challengeField;
    public TextView otpText, timerText;

    public RelativeLayout otpLayout;
    public LinearLayout pinLayout;
    public CountDownTimer countDownTimer;

    public OtpGenerator otpGenerator;

    public Hashtable otpData;

    public int mode, initialMode = 1;

    public Communicator prefsHelper;

    public boolean returnToList = false;

    public boolean isLockedAccount, isRooted = false;
    public boolean isBlocked = false;

    @Override
    public final void onResume() {
        super.onResume();
        // When returnToList is set, leaving this screen goes back to the account list.
        if (returnToList) {
            ((MainActivity) getActivity()).showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");
        }

    }

    /**
     * Must run before the view is built. onCreateView reads account, prefsHelper, isLockedAccount
     * and isRooted, and refresh reads mode.
     */
    public final void loadAccount(AccountEntry acc) {

        this.account = acc;

        //Read the last used account from the shared preferences
        // Called before the fragment is attached, so the application context stands in for getActivity().
        prefsHelper = new Communicator(AppContextHolder.get(), 8);
        int selectedMode;
        SharedPreferences preferences = DomainUtil.getPreferences((Context) prefsHelper.owner);
        String lastSelectedAccountId;
        try {
            // The stored id is compared after passing through Communicator.decodeAccountId. If that
            // throws, the raw stored string is compared instead.
            lastSelectedAccountId = Communicator.decodeAccountId(preferences.getString("key_last_used_account_id", null));
        } catch (Exception e) {
            lastSelectedAccountId = preferences.getString("key_last_used_account_id", null);
        }

        // The saved mode is kept only when the same account is opened again. Any other account
        // starts in mode 2 and overwrites the saved mode.
        if (lastSelectedAccountId != null && acc.getKey().equals(lastSelectedAccountId)) {
            selectedMode = DomainUtil.getPreferences((Context) prefsHelper.owner).getInt("key_selected_mode", 2);
        } else {
            //Reset the saved mode
            SharedPreferences.Editor prefs = DomainUtil.getPreferences((Context) prefsHelper.owner).edit();
            prefs.putInt("key_selected_mode", 2);
            prefs.commit();
            selectedMode = 2;
        }
        //Update the mode
        mode = selectedMode;

        //Check account is locked based on its url (accounts migrated from the older app may have none)
        isLockedAccount = acc.url != null && ManualProvisionFragment.isRootedUrl(acc.url);

        //Check device is rooted
        isRooted = SplashScreen.isDeviceRooted(AppContextHolder.get());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Return the views already set up, with their fields and listeners, if there are any
        if (pinLayout != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.enter_pin_fragment, container, false);

        pinField = (EditText) rootView.findViewById(R.id.edt_pin_for_otp);
        challengeField = (EditText) rootView.findViewById(R.id.edt_challenge);
        //Block code entry for a locked account on a rooted device
        if (isLockedAccount && isRooted) {
            // isBlocked is only set here, so it stays false until the view is built. refresh and
            // onAddAccount both branch on it.
            isBlocked = true;

            TextView rootedView = (TextView) rootView.findViewById(R.id.tvRooted);
            TextView textViewRooted = (TextView) rootView.findViewById(R.id.textViewRooted);
            textViewRooted.setText(getString(R.string.SECURITY_CODE_BLOCK));
            rootedView.setVisibility(View.VISIBLE);

            pinField.setVisibility(View.INVISIBLE);
            challengeField.setVisibility(View.INVISIBLE);
        }
        rootView.setOnTouchListener(new OnTouchHandler(3, this));
        otpLayout = (RelativeLayout) rootView.findViewById(R.id.layout_otp);
        pinLayout = (LinearLayout) rootView.findViewById(R.id.pin_layout);

        pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        challengeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinField.requestFocus();
        // The keyboard is not forced open when entry is blocked, since both fields are hidden.
        if (!isBlocked) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        challengeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        otpText = (TextView) rootView.findViewById(R.id.tv_otp);
        timerText = (TextView) rootView.findViewById(R.id.tv_timer);
        ImageButton copyButton = (ImageButton) rootView.findViewById(R.id.btn_copy);

        copyButton.setOnClickListener(new ClickDispatcher(4, this));

        ((MainActivity) getActivity()).getHelper();

        String key = account.getKey();

        //Save the last used account
        Communicator sp = this.prefsHelper;
        SharedPreferences.Editor prefs = DomainUtil.getPreferences((Context) sp.owner).edit();
        try {
            // Stored so loadAccount can compare it on the next open. If
            // Communicator.encodeAccountId throws, the previously saved id stays in place.
            String tempKey = Communicator.encodeAccountId(key);
            prefs.putString("key_last_used_account_id", tempKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.commit();

        refresh();
        // Accounts without MPL get a code straight away, with no PIN step, unless entry is blocked.
        if (!AccountUtils.isMplEnabled(account) && !isBlocked) {
            onAddAccount();
        }

        return rootView;
    }

    @Override
    public final void refresh() {

        // Only mode 2 hides the challenge field. Every other mode shows it.
        if (mode == 2) {
            challengeField.setVisibility(View.GONE);
        } else {
            challengeField.setVisibility(View.VISIBLE);
        }
        //handle for rooted and blocked condition
        if (isBlocked) {
            ((MainActivity) getActivity()).updateButtons(true, false, null, null, true, getString(R.string.MODE), true, getString(R.string.OK));
            ((MainActivity) getActivity()).modeButton.setVisibility(View.INVISIBLE);
        } else {
            ((MainActivity) getActivity()).updateButtons(true, false, null, null, true, getString(R.string.MODE), true, getString(R.string.SUBMIT));
        }
    }

    @Override
    public final void openHelp() {
        androidx.fragment.app.DialogFragment newFragment = new ModeSelectionDialog(this, mode);
        FragmentHostActivity fa = (FragmentHostActivity) getActivity();
        newFragment.show(fa.getSupportFragmentManager().beginTransaction(), null);
    }

    @Override
    public final void onAddAccount() {
        // When blocked, the PIN view is never swapped out, so the button always leaves the screen.
        if (isBlocked) {
            releaseLCMReturnBtn();
        } else {
            ((MainActivity) getActivity()).hideKeyboard();

            // A new generator for each submit picks up the current mode and the text now in both
            // fields.
            otpGenerator = new OtpGenerator((MainActivity) getActivity(), account, mode);
            otpGenerator.pinField = pinField;
            otpGenerator.challengeField = challengeField;
            otpGenerator.dataFields.add(challengeField);
            otpData = otpGenerator.generateCode();

            // A null result leaves the PIN entry on screen.
            if (otpData != null) {
                pinLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.VISIBLE);
                otpText.setText((CharSequence) otpData.get("KEY_CODE"));
                ((MainActivity) getActivity())
                        .updateButtons(true, false, null, getString(R.string.TITLE_OTP_GENERATOR), false, null, false, null);
                //Hide keyboard if enabled
                ((MainActivity) getActivity()).hideKeyboard();
                // KEY_TIME_LEFT holds whole seconds as text, and -1 means no countdown is shown.
                // For example, 30 becomes a 30000 ms timer.
                int timeLeft = Integer.parseInt((String) otpData.get("KEY_TIME_LEFT"));
                if (timeLeft == -1) {
                    timerText.setVisibility(View.GONE);
                } else {
                    countDownTimer = new CodeCountdownTimer(this, timeLeft * 1000,
                            otpGenerator);
                    countDownTimer.start();
                }
            }
        }
    }

    /* == Release LCM return button ==
    ** Goes back from the code view to the PIN entry, otherwise leaves the screen
    **/
    public final void releaseLCMReturnBtn() {
        // Leaves the screen when the PIN entry is already showing, or when the account has no PIN
        // step because non-MPL accounts go straight to the code.
        if (pinLayout.getVisibility() == View.VISIBLE || !AccountUtils.isMplEnabled(account)) {
            getActivity().onBackPressed();
            return;
        }
        pinLayout.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        // Stops the countdown so it does not keep running behind the PIN view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Clears both fields so the previous PIN and challenge are not submitted again.
        pinField.setText("");
        challengeField.setText("");
        refresh();
    }
}
