/*
 * Shows the EULA from an app asset in a WebView, either as the first-run acceptance screen or,
 * with termsOnly set, as a read-only terms page. onCreateView sets the toolbar through
 * MainActivity.updateButtons and loads the page whose file name getEulaUrl picks from the device
 * language. Accepting (onAddAccount) records that the first run is over, opens the account list
 * and then deals with the notification permission. Back closes the whole activity.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.util.Locale;

import domain.DomainUtil;
import permissions.PermissionHelper;

public class EulaFragment extends BaseFragment {

    /**
     * Has to be set before the view is created, as HelpFragment does, because onCreateView reads
     * it to choose the toolbar setup.
     */
    public boolean termsOnly;
    /**
     * Languages with a bundled EULA asset; getEulaUrl turns any other language into "en".
     */
    public final String[] languages = { "en", "es", "fr", "de", "it", "ja", "ko", "pt"};
    public final String tag = this.getClass().getSimpleName();

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.eula_fragment, container, false);

        // The two calls differ only in their last two arguments: the accept label and true are
        // passed only when termsOnly is false.
        if(termsOnly) {
            ((MainActivity)getActivity()).updateButtons(true, false, null,
                    getString(R.string.TERMS_CONDITIONS), false, null, false, null);

        } else {
            ((MainActivity)getActivity()).updateButtons(true, false, null,
                    getString(R.string.TERMS_CONDITIONS), false, null, true, getString(R.string.EULA_ACCEPT));
        }

        // If the WebView can't be set up or loaded, the error is logged and the view is still
        // returned, without the page.
        try {
            WebView webView = (WebView) rootView.findViewById(R.id.eula_webview);
            webView.setWebViewClient(new WebViewClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webView.loadUrl(getEulaUrl());
        }  catch(Exception ex) {
            ex.printStackTrace();
            final StringBuilder builder = new StringBuilder();
            builder.append("Couldn't load EULA");
            builder.append(ex);
            Log.e(tag, builder.toString());
        }

        return rootView;
    }

    @Override
    public final void onAddAccount() {

        // commit() writes the first-run flag at once, before navigation and the permission
        // request.
        SharedPreferences.Editor editor = DomainUtil.getPreferences((Context) getActivity()).edit();
        editor.putBoolean("key_is_first_time", false);
        editor.commit();

        ((MainActivity)getActivity()).showFragment(new AccountsFragment(), "TAG_LIST_ACCOUNTS");

        // If notifications are not yet allowed, a toast with the app name is shown when a
        // rationale is due; otherwise the permission is requested with request code 1.
        if (PermissionHelper.checkPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            if (PermissionHelper.shouldShowRationale(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS)) {
                Toast.makeText(getActivity(), R.string.AUTHENTICATOR_NAME, Toast.LENGTH_LONG).show();
            } else {

                // Then request permission
                PermissionHelper.requestPermission(getActivity(),new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);

            }
        }

    }

    @Override
    public final void onBack() {
        // Finishing the activity means the EULA can't be skipped by going back.
        getActivity().finish();
    }

    public final String getEulaUrl() {

        String language = "en";
        try {
            String defaultLanguage = Locale.getDefault().getLanguage();
            Log.d("TAG", "Locale is " + defaultLanguage );
            // A null or blank language skips the lookup and keeps the "en" default.
            if (defaultLanguage!=null && defaultLanguage.trim().length()>0) {
                defaultLanguage = defaultLanguage.trim();
                boolean isSupported = false;

                // An exact, case-sensitive match against the languages array.
                for(String lang:languages) {
                    if(defaultLanguage.equals(lang)){
                        isSupported = true;
                        break;
                    }
                }

                if(!isSupported) {
                    defaultLanguage = "en";
                }

                language = defaultLanguage;
            }
            Log.d("TAG", "Current language is " +language);
        }catch(Exception e) {
            // Fall back to the English EULA
        }
        return "file:///android_asset/Mobile-EULA_"+language+".html";
    }
}
