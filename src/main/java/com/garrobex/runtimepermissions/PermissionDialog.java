package com.garrobex.runtimepermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garrobex.concierge.R;

/**
 * The dialogs of the permission flow. The hosting activity implements {@link Listener}. The
 * settings are kept in the arguments, so a recreated dialog shows the same content.
 */
public class PermissionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public enum Type {
        /** Explains why permissions are needed; may offer "learn more". */
        Rationale,
        /** Shown after a permanent denial of required permissions: exit or open settings. */
        SkullAndCrossbones,
        /** Confirms a permission that is granted but must be verified by the user. */
        ProtectionOverride
    }

    public interface Listener {
        void onLearnMoreClicked();

        void onDialogCancel(DialogInterface dialog);

        void onDialogButtonClicked(DialogInterface dialog, int which, PermissionDialog permissionDialog);
    }

    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_SKIP_VERIFY = "skipVerify";
    private static final String ARG_SHOW_SKIP_VERIFY = "showSkipVerify";

    public static PermissionDialog create(Type type) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        dialog.setArguments(args);
        return dialog;
    }

    public Type getType() {
        return (Type) getArguments().getSerializable(ARG_TYPE);
    }

    public void setTitle(String title) {
        getArguments().putString(ARG_TITLE, title);
    }

    public void setMessage(String message) {
        getArguments().putString(ARG_MESSAGE, message);
    }

    /**
     * @param resId label of the positive button, 0 for none
     */
    public void setPositiveButton(int resId) {
        getArguments().putInt(ARG_POSITIVE, resId);
    }

    /**
     * @param resId label of the negative button, 0 for none
     */
    public void setNegativeButton(int resId) {
        getArguments().putInt(ARG_NEGATIVE, resId);
    }

    /**
     * For a rationale: whether "learn more" is offered. For a protection override: whether the
     * "don't ask again" box is ticked.
     */
    public void setSkipVerify(boolean skipVerify) {
        getArguments().putBoolean(ARG_SKIP_VERIFY, skipVerify);
    }

    public boolean isSkipVerify() {
        return getArguments().getBoolean(ARG_SKIP_VERIFY);
    }

    /**
     * Shows the "don't ask again" box.
     */
    public void setShowSkipVerify(boolean show) {
        getArguments().putBoolean(ARG_SHOW_SKIP_VERIFY, show);
    }

    private Listener getListener() {
        return (Listener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE));
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), this);
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), this);
        }

        if (args.getBoolean(ARG_SHOW_SKIP_VERIFY)) {
            CheckBox skipVerify = new CheckBox(getActivity());
            skipVerify.setText(R.string.apiconcierge_do_not_verify_again);
            skipVerify.setChecked(isSkipVerify());
            skipVerify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setSkipVerify(isChecked);
                }
            });
            builder.setView(skipVerify);
        }

        final boolean learnMore = getType() == Type.Rationale && isSkipVerify();
        if (learnMore) {
            // The listener is set again once shown, so the dialog stays open behind the learn
            // more screen.
            builder.setNeutralButton(R.string.apiconcierge_learn_more, null);
        }

        final AlertDialog dialog = builder.create();
        if (learnMore) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListener().onLearnMoreClicked();
                        }
                    });
                }
            });
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        getListener().onDialogButtonClicked(dialog, which, this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getListener().onDialogCancel(dialog);
    }
}
