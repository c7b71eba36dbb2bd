package app.uri;

import android.view.MotionEvent;
import android.view.View;

import app.fragments.BaseFragment;
import app.ui.BaseFragmentActivity;

/**
 * Touch listener for a screen's root view. The screens are added over the one beneath, so the
 * touch is consumed; kind 1 account info, 2 add account, 3 PIN entry and 4 manual provisioning,
 * and the two with input fields (3, 4) also hide the keyboard.
 */
public final class OnTouchHandler implements View.OnTouchListener {
    public final int kind;
    public final BaseFragment target;

    public OnTouchHandler(int kind, BaseFragment target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 3:
            case 4:
                if (target.getActivity() instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) target.getActivity()).hideKeyboard();
                }
                return true;
            default:
                return true;
        }
    }
}
