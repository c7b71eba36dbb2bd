package app.fragments;

import androidx.fragment.app.v_2;

public abstract class FragmentException extends RuntimeException {

    /**
     * Stored as passed, with no null check.
     */
    public final v_2 fragment;

    public FragmentException(v_2 fragment, String str) {
        super(str);
        this.fragment = fragment;
    }
}
