/*
 * Presents the ways to add an account: a manual provisioning link and a QR scan button, each wired
 * to a dispatcher object. The camera scan itself is launched by startScan, either from those
 * handlers or once a camera permission grant arrives in onRequestPermissionsResult. refresh only
 * sets the title bar, changing one flag depending on whether any account is stored.
 */
package app.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.uri.OnTouchHandler;
import app.uri.ScanClickListener;
import auth.accounts.TokenException;
import com.ca.sec.aa.authenticator.R;
import com.ca.sec.aa.authenticator.activity.MainActivity;
import com.ca.sec.aa.authenticator.activity.SplashScreen;
import communication.Communicator;
import com.google.zxing.client.android.CaptureActivity;

import app.ui.compat.ClickDispatcher;

public class AddAccountFragment extends BaseFragment {

    /**
     * Request code sent with the scan intent. The activity starts the scan, so the result is
     * delivered to the hosting activity's onActivityResult.
     */
    public static final int scanRequestCode = 0;
    public final String logTag = AddAccountFragment.class.getName();
    public String pendingMessage = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.add_account_fragment, container, false);

        TextView btn_prov_manual = (TextView) rootView.findViewById(R.id.tv_prov_manual);
        // On a device the splash screen reports as rooted, the manual option is made invisible;
        // its listener is attached either way.
        if (SplashScreen.isDeviceRooted(getActivity())) {
            // hide the manual provisioning option
            btn_prov_manual.setVisibility(View.INVISIBLE);
        }
        btn_prov_manual.setOnClickListener(new ClickDispatcher(3, this));

        Button btn_scan_qr = (Button) this.rootView.findViewById(R.id.btn_scan_qr);
        Communicator implementation = new Communicator(getActivity(), 8);

        btn_scan_qr.setOnClickListener(new ScanClickListener(this, 2, implementation));

        this.rootView.setOnTouchListener(new OnTouchHandler(2, this));

        this.refresh();
        return rootView;
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is handled as the camera request: a grant starts the scan, and a
            // denial or cancellation shows a toast.
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        startScan();
                    } else {
                        // permission denied
                        Toast.makeText(
                                        getActivity(),
                                        R.string.CAMERA_PERMISSION_DENIED,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    return;
                }
        }
    }

    @Override
    public final void refresh() {
        try {
            // The two title bar calls differ only in the first flag, which is false when no
            // account is stored and true otherwise.
            if ( ( (MainActivity) getActivity() ).getHelper().getAllAccounts().length < 1) {
                ( (MainActivity) getActivity() )
                        .updateButtons(
                                false,
                                false,
                                null,
                                getString(R.string.AUTHENTICATOR_NAME),
                                true,
                                null,
                                false,
                                null);

            } else {
                ( (MainActivity) getActivity() )
                        .updateButtons(
                                true,
                                false,
                                null,
                                getString(R.string.AUTHENTICATOR_NAME),
                                true,
                                null,
                                false,
                                null);
            }

        } catch (TokenException ex) {
            // A failed account lookup leaves the title bar as it was and is only logged.
            Log.d(logTag, "init Views :Exception" + ex.toString());
        }
    }

    @Override
    public final void onBack() {
        // Back is handed to the activity's own back handling.
        getActivity().onBackPressed();
    }

    /**
     * This method does not check the camera permission itself.
     */
    public final void startScan() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        // The scanner is opened by its scan action, with history saving turned off and text
        // decoded as UTF-8.
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SAVE_HISTORY", false);
        intent.putExtra("CHARACTER_SET", "UTF-8");
        (getActivity()).startActivityForResult(intent, scanRequestCode);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing extra happens here; scan results reach the activity, not this method.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
