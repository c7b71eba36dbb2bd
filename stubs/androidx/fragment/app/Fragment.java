// Stands in for androidx.fragment.app.Fragment, over android.app.Fragment.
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

public class Fragment {
    /** The tag it was added under. */
    String tag;
    /** The framework fragment that the manager holds for this one. */
    final Platform platform = new Platform();
    /** The activity it is attached to; after removal kept until the main thread is free again, as for
     *  code that runs on after a commit that has not run yet. */
    FragmentActivity activity;

    public Fragment() { platform.fragment = this; }

    public FragmentActivity getActivity() { return activity; }
    public Context getContext() { return activity; }
    public Resources getResources() { return activity.getResources(); }
    public String getString(int id) { return activity.getString(id); }
    public String getTag() { return tag; }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) {}
    public void onResume() {}
    public void onDestroyView() {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** The result comes back to this fragment's onActivityResult. */
    public void startActivityForResult(Intent intent, int requestCode) { platform.startActivityForResult(intent, requestCode); }

    /** The result comes back to this fragment's onRequestPermissionsResult only. */
    public void requestPermissions(String[] permissions, int requestCode) {
        getActivity().asker = this;
        getActivity().requestPermissions(permissions, requestCode);
    }

    /** Shows as a dialog when added without a container. */
    public static class Platform extends DialogFragment {
        Fragment fragment;

        @Override
        public void onAttach(Context context) { super.onAttach(context); fragment.activity = (FragmentActivity) getActivity(); }

        @Override
        public void onDetach() {
            super.onDetach();
            new Handler(Looper.getMainLooper()).post(() -> { if (!isAdded()) fragment.activity = null; });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return fragment.onCreateView(inflater, container, state); }

        @Override
        public void onViewCreated(View view, Bundle state) { fragment.onViewCreated(view, state); }

        @Override
        public void onResume() { super.onResume(); fragment.onResume(); }

        @Override
        public void onDestroyView() { super.onDestroyView(); fragment.onDestroyView(); }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) { fragment.onActivityResult(requestCode, resultCode, data); }
    }
}
