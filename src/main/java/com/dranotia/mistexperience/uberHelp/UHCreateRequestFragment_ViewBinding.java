/*
 * Connects UHCreateRequestFragment's views and click handlers. The constructor looks up each view
 * by id under the given root and stores it in the fragment's field; for each clickable view it
 * attaches a listener that calls the matching fragment method. The views that got listeners are
 * also kept in this object's own fields, because unbind needs them to remove the listeners after
 * it clears the fragment's fields. unbind may run only once.
 */
package com.dranotia.mistexperience.uberHelp;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class UHCreateRequestFragment_ViewBinding implements Unbinder {
    private UHCreateRequestFragment target;

    /**
     * One reference for each view that has a click listener, kept only so that unbind can detach
     * it.
     */
    private View edtSpecialInstView;
    private View dismissView;
    private View txtMenuView;
    private View btnSendView;
    private View txtWheelView;
    private View txtAssistView;
    private View txtCancelView;

    public UHCreateRequestFragment_ViewBinding(UHCreateRequestFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing, and the description string names the field
        // and method in that error. castView then checks the widget type, so a wrong class in the
        // layout fails here rather than at first use.
        view = Utils.findRequiredView(source, R.id.edt_special_inst, "field 'edtSpeicalInstructions' and method 'onSpecialInstructionsClicked'");
        target.edtSpeicalInstructions = Utils.castView(view, R.id.edt_special_inst, "field 'edtSpeicalInstructions'", EditText.class);
        edtSpecialInstView = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap does not
        // normally call the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onSpecialInstructionsClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_dismiss, "field 'imgDismiss' and method 'dismissRequestDialog'");
        target.imgDismiss = Utils.castView(view, R.id.img_dismiss, "field 'imgDismiss'", ImageView.class);
        dismissView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.dismissRequestDialog();
            }
        });
        target.txtProfileName = Utils.findRequiredViewAsType(source, R.id.txt_profile_name, "field 'txtProfileName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.txt_menu, "field 'txtMenu' and method 'onOptionsMenuSelected'");
        target.txtMenu = Utils.castView(view, R.id.txt_menu, "field 'txtMenu'", TextView.class);
        txtMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onOptionsMenuSelected();
            }
        });
        target.llHelpMenu = Utils.findRequiredViewAsType(source, R.id.ll_help_menu, "field 'llHelpMenu'", LinearLayout.class);
        target.imgProfile = Utils.findRequiredViewAsType(source, R.id.img_profile, "field 'imgProfile'", ImageView.class);
        // Send, the two menu options and cancel have no field in the fragment, so only their
        // listeners are set.
        view = Utils.findRequiredView(source, R.id.btn_send, "method 'sendRequest'");
        btnSendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.sendRequest();
            }
        });
        view = Utils.findRequiredView(source, R.id.txt_wheel, "method 'onWheelSelected'");
        txtWheelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onWheelSelected();
            }
        });
        view = Utils.findRequiredView(source, R.id.txt_assist, "method 'onAssistSelected'");
        txtAssistView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAssistSelected();
            }
        });
        view = Utils.findRequiredView(source, R.id.txt_cancel, "method 'onCancelOptionsMenu'");
        txtCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onCancelOptionsMenu();
            }
        });
    }

    @Override
    public void unbind() {
        UHCreateRequestFragment target = this.target;
        // Because target is nulled first, any second unbind throws instead of clearing the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.edtSpeicalInstructions = null;
        target.imgDismiss = null;
        target.txtProfileName = null;
        target.txtMenu = null;
        target.llHelpMenu = null;
        target.imgProfile = null;

        // The listeners are removed so that, after unbinding, these views no longer hold
        // references to the fragment.
        edtSpecialInstView.setOnClickListener(null);
        edtSpecialInstView = null;
        dismissView.setOnClickListener(null);
        dismissView = null;
        txtMenuView.setOnClickListener(null);
        txtMenuView = null;
        btnSendView.setOnClickListener(null);
        btnSendView = null;
        txtWheelView.setOnClickListener(null);
        txtWheelView = null;
        txtAssistView.setOnClickListener(null);
        txtAssistView = null;
        txtCancelView.setOnClickListener(null);
        txtCancelView = null;
    }
}
