package app.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ca.sec.aa.authenticator.activity.MainActivity;

/** Base class for the application's fragments */
public class BaseFragment extends Fragment {
    /**
     * The root view of the fragment inflated from the xml layout file This is added to the
     * containing activity
     */
    public View rootView = null;

    /**
     * Android recreates fragments through a public no-argument constructor. The hooks below
     * default to no-ops for subclasses to override.
     */
    public BaseFragment() {}

    /**
     * handle the Add account button press from the title bar
     */
    public void onAddAccount() {}

    public void refresh() {}

    public void onBack() {}

    public void openHelp() {

        ((MainActivity) getActivity()).replaceFragment(new HelpFragment(), "TAG_HELP");
    }
}
