package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;

import java.util.Locale;

/** Fragment for displaying the About and help information */
public class AboutFragment extends BaseFragment {

    public final String tag = getClass().getSimpleName();
    // array of supported languages
    public final String[] supportedLanguages = {"en", "es", "fr", "de", "it", "ja", "pt"};

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.about_fragment, container, false);

        // update buttons displayed on the title bar
        ( (MainActivity) getActivity() ).updateButtons(true, false, null,
                getString(R.string.HELP),
                false, null, false, null);

        // Any failure while setting up the WebView is only logged, and the fragment still returns
        // its inflated root view.
        View rootview = rootView;
        try {
            WebView webview = (WebView) rootview.findViewById(R.id.about_webview);
            // A plain WebViewClient makes links in the help page open inside this WebView instead
            // of an external browser.
            webview.setWebViewClient(new WebViewClient());
            webview.getSettings().setBuiltInZoomControls(true);
            // The help page is chosen from the device language when the view is created.
            webview.loadUrl(this.buildHelpUrl());
        } catch (Exception e) {
            e.printStackTrace();
            String s = "Couldn't load About"+e;
            Log.e(tag, s);
        }
        return this.rootView;
    }

    /**
     * Find locale and construct URL to display help corresponding to that locale. Default is
     * English
     * @return Help URL for the current language
     */
    public final String buildHelpUrl() {
        // find current language
        String language = "en"; // default language
        try {
            // get current locale and find what it is
            String currentLocale = Locale.getDefault().getLanguage();
            Log.d("TAG", "Locale is "+ currentLocale);
            // A null or blank language keeps the English default.
            if (currentLocale != null && currentLocale.trim().length() > 0) {
                currentLocale = currentLocale.trim();
                boolean currentSupported = false;
                // check if language is supported
                for (String supportedLanguage : supportedLanguages) {
                    // Only exact matches of the listed codes count. The region is ignored: "pt"
                    // from pt_BR selects the "pt" page, while an unlisted code such as "zh" falls
                    // back to "en".
                    if (currentLocale.equals(supportedLanguage)) {
                        currentSupported = true;
                        break;
                    }
                }
                if (currentSupported) {
                    language = currentLocale;
                }
            }
            Log.d("TAG", "Current language is "+language);
        } catch (Exception e) {
            // ignore if current locale fetch fails or selected locale is not supported
        }
        // construct URL to access language specific help. English will be default
        String url = "file:///android_asset/CAMobileAuthenticatorHelp_"+language+".html";
        return url;
    }
}
