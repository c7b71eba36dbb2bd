package app.ui.compat;

import androidx.fragment.app.FragmentActivity;

/** The app's base activity: hosts the fragments through FragmentActivity's manager. */
public class FragmentHostActivity extends FragmentActivity {}
