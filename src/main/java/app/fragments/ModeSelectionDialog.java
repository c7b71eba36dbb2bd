/*
 * Dialog for picking one of four modes, with a mark beside the current one. It is built with a
 * listener and the current mode code; onViewCreated binds the four rows and icons, hides every
 * mark and shows the one for the current mode. A tap casts the listener to EnterPinFragment, sets
 * its mode, saves the same code under "key_selected_mode", calls the fragment's refresh and
 * dismisses the dialog. Row codes: identity 2, sign 1, trans-sign 4, respond 3.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.ca.sec.aa.authenticator.R;

import domain.DomainUtil;
import listeners.ModeListener;

public final class ModeSelectionDialog extends DialogFragment implements View.OnClickListener {

    public final ModeListener listener;
    /**
     * The mode code given at construction: 1 sign, 3 respond, 4 trans-sign, and any other value
     * identity.
     */
    public final int mode;
    public RelativeLayout identityLayout;
    public RelativeLayout signLayout;

    public RelativeLayout transSignLayout;

    public RelativeLayout respondLayout;
    public ImageView identityIcon;
    public ImageView signIcon;
    public ImageView transSignIcon;
    public ImageView respondIcon;

    public ModeSelectionDialog(ModeListener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =
                inflater.inflate(R.layout.mode_selection_dialog, container, false);
        return root;
    }

   @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
       identityLayout = (RelativeLayout) view.findViewById(R.id.rel_layout_identify);
       signLayout = (RelativeLayout) view.findViewById(R.id.rel_layout_sign);
       transSignLayout = (RelativeLayout) view.findViewById(R.id.rel_layout_transsign);

       respondLayout = (RelativeLayout) view.findViewById(R.id.rel_layout_respond);

        identityLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        transSignLayout.setOnClickListener(this);
        respondLayout.setOnClickListener(this);

       identityIcon = (ImageView) view.findViewById(R.id.imageViewIdentity);
       signIcon = (ImageView) view.findViewById(R.id.imageViewSign);
        transSignIcon = (ImageView) view.findViewById(R.id.imageViewTransSign);
       respondIcon = (ImageView) view.findViewById(R.id.imageViewRespond);

       // All four icons are bound just above, because hideAllIcons uses each of them.
       hideAllIcons();

       // Picks the mark for the current mode; for example, mode 4 shows transSignIcon, while 2, or
       // an unknown code such as 0, falls to the default and shows identityIcon.
       ImageView iconToHide;
       switch(mode){
           case 1:
               iconToHide = signIcon;
               break;
           case 4:
               iconToHide = transSignIcon;
               break;
           case 3:
               iconToHide = respondIcon;
               break;
           default:
               iconToHide = identityIcon;
               break;
       }

       iconToHide.setVisibility(View.VISIBLE);

    }

    /**
     * INVISIBLE keeps each icon's space, so the rows don't shift when the mark moves.
     */
    public final void hideAllIcons(){
       identityIcon.setVisibility(View.INVISIBLE);
       signIcon.setVisibility(View.INVISIBLE);
        transSignIcon.setVisibility(View.INVISIBLE);
       respondIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Each option updates the marks, sets the fragment's mode, stores the same code and then calls
     * refresh. commit() is synchronous, so the stored value is written before refresh runs.
     */
    @Override
    public final void onClick(View v) {

       // Taps on any other view match no branch, change nothing and leave the dialog open.
       if(v.getId()== R.id.rel_layout_identify){
           hideAllIcons();
           identityIcon.setVisibility(View.VISIBLE);
           // Each branch makes this cast, so the listener has to be an EnterPinFragment.
           EnterPinFragment fragment = (EnterPinFragment) this.listener;
           // The mode is set on the fragment and saved under the same code, so the running screen
           // and the stored setting agree.
           fragment.mode = 2;
           // Preferences are reached through the fragment's prefsHelper, not this dialog.
           SharedPreferences.Editor editor = DomainUtil.getPreferences((Context) fragment.prefsHelper.owner).edit();
           editor.putInt("key_selected_mode", 2);
           editor.commit();
           fragment.refresh();
           dismiss();

       }else if(v.getId()== R.id.rel_layout_sign){
           hideAllIcons();
           signIcon.setVisibility(View.VISIBLE);
           EnterPinFragment fragment = (EnterPinFragment) this.listener;
           fragment.mode = 1;
           SharedPreferences.Editor editor = DomainUtil.getPreferences((Context) fragment.prefsHelper.owner).edit();
           editor.putInt("key_selected_mode", 1);
           editor.commit();
           fragment.refresh();
           dismiss();

       } else if  (v.getId()== R.id.rel_layout_transsign){
           hideAllIcons();
           transSignIcon.setVisibility(View.VISIBLE);
           EnterPinFragment fragment = (EnterPinFragment) this.listener;
           fragment.mode = 4;
           SharedPreferences.Editor editor = DomainUtil.getPreferences((Context) fragment.prefsHelper.owner).edit();
           editor.putInt("key_selected_mode", 4);
           editor.commit();
           fragment.refresh();
           dismiss();

       }else if(v.getId()== R.id.rel_layout_respond){
           hideAllIcons();
           respondIcon.setVisibility(View.VISIBLE);
           EnterPinFragment fragment = (EnterPinFragment) this.listener;
           fragment.mode = 3;
           SharedPreferences.Editor editor = DomainUtil.getPreferences((Context) fragment.prefsHelper.owner).edit();
           editor.putInt("key_selected_mode", 3);
           editor.commit();
           fragment.refresh();
           dismiss();

       }
    }

}
