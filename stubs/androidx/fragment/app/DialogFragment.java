// Stands in for androidx.fragment.app.DialogFragment under its plain name.
package androidx.fragment.app;

public class DialogFragment extends q_2 {}
