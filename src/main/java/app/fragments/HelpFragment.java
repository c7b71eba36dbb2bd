/*
 * Help screen with three rows that open the about page, the terms and conditions and the log
 * viewer through MainActivity.replaceFragment. onCreateView inflates the layout, resets the
 * toolbar buttons, shows a fixed version string and registers this fragment as each row's click
 * listener.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

public class HelpFragment extends BaseFragment implements View.OnClickListener{

    public ConstraintLayout aboutLayout;
    public ConstraintLayout tcLayout;
    public ConstraintLayout logsLayout;

    /**
     * Passes no title and no actions, so the toolbar shows only the first flag set.
     */
    @Override
    public final void refresh() {
        ((MainActivity)getActivity()).updateButtons(true, false, null, null, false,
                null, false, null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.help_fragment, container, false);

        refresh();

        aboutLayout = (ConstraintLayout) rootView.findViewById(R.id.about_layout);
        tcLayout = (ConstraintLayout) rootView.findViewById(R.id.tc_layout);
        logsLayout = (ConstraintLayout) rootView.findViewById(R.id.logs_layout);

        ((TextView)rootView.findViewById(R.id.tv_version)).setText("3.0.4");

        aboutLayout.setOnClickListener(this);
        tcLayout.setOnClickListener(this);
        logsLayout.setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onClick(View v) {
        if(v.getId()==R.id.about_layout){
            ((MainActivity)getActivity()).replaceFragment(new AboutFragment(),"TAG_ABOUT");

        }else if(v.getId()==R.id.tc_layout){
            // termsOnly is set before the fragment is shown, because EulaFragment reads it in
            // onCreateView and then passes no accept action.
            EulaFragment fragment = new EulaFragment();

            fragment.termsOnly = true;
            ((MainActivity)getActivity()).replaceFragment(fragment,"TAG_TERMS_AND_CONDITIONS");

        }else if(v.getId()==R.id.logs_layout){
            ((MainActivity)getActivity()).replaceFragment(new LogsFragment(),"TAG_LOGS");
        }
    }
}
