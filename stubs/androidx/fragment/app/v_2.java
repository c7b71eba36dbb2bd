// Stands in for androidx.fragment.app.Fragment (the code's shrunken names), over android.app.Fragment.
package androidx.fragment.app;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class v_2 {
    /** x: the tag it was added under; C: set by the lifecycle hooks. */
    public String x;
    public boolean C;
    /** The framework fragment that the manager holds for this one. */
    public final F f = new F();
    /** The activity it is attached to; after removal kept until the main thread is free again, as for
     *  code that runs on after a commit that has not run yet. */
    public FragmentActivity activity;

    public v_2() { f.v = this; }

    public FragmentActivity i() { return activity; }
    public FragmentActivity getActivity() { return i(); }
    public Context k() { return activity; }
    public Resources n() { return activity.getResources(); }
    public Resources getResources() { return n(); }
    public String o(int id) { return activity.getString(id); }
    public String getString(int id) { return o(id); }

    public View x(LayoutInflater inflater, ViewGroup container) { return onCreateView(inflater, container); }
    public View onCreateView(LayoutInflater inflater, ViewGroup container) { return null; }
    /** After the view is created. */
    public void H(View view) {}
    /** Resumed. */
    public void D() { C = true; }
    /** View destroyed. */
    public void t() { C = true; }
    public void C(int requestCode, String[] permissions, int[] grantResults) { onRequestPermissionsResult(requestCode, permissions, grantResults); }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void u(int requestCode, int resultCode, Intent data) {}

    /** The result comes back to this fragment's u. */
    public void startActivityForResult(Intent intent, int requestCode) { f.startActivityForResult(intent, requestCode); }

    /** The result comes back to this fragment's C only. */
    public void requestPermissions(String[] permissions, int requestCode) {
        i().asker = this;
        i().requestPermissions(permissions, requestCode);
    }

    /** Shows as a dialog when added without a container. */
    public static class F extends DialogFragment {
        public v_2 v;

        @Override
        public void onAttach(Context context) { super.onAttach(context); v.activity = (FragmentActivity) getActivity(); }

        @Override
        public void onDetach() {
            super.onDetach();
            new Handler(Looper.getMainLooper()).post(() -> { if (!isAdded()) v.activity = null; });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return v.x(inflater, container); }

        @Override
        public void onViewCreated(View view, Bundle state) { v.H(view); }

        @Override
        public void onResume() { super.onResume(); v.D(); }

        @Override
        public void onDestroyView() { super.onDestroyView(); v.t(); }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) { v.u(requestCode, resultCode, data); }
    }
}
