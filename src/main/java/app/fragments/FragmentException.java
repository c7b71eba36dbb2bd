/*
 * Abstract unchecked exception that keeps a reference to the Fragment it concerns, alongside its
 * message, for subclasses to raise.
 */
package app.fragments;

import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException {

    public final Fragment fragment;

    public FragmentException(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
