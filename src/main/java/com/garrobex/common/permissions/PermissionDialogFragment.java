/*
 * Shows the permissions a request needs in one of two dialog layouts and turns the user's answer
 * into a PermissionEvent on the application bus, tagged with the id of the helper that opened the
 * dialog. All settings arrive through setArguments, under the keys "permissions", "explanation",
 * "title", "type" and "helper". Every dialog has an exit button; the explanation type adds an OK
 * button to proceed, and the further-action type adds a go-to-settings button. The dismissed flag
 * separates a button choice from any other dismissal, which posts an explanation-abort event
 * instead.
 */
package com.garrobex.common.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

import java.util.List;

/**
 * Dialog fragment to present a dialog explaining why an activity needs permissions and optionally
 * solicit permission grants from the user.
 */
public class PermissionDialogFragment extends DialogFragment {
    /** Set when the user chose one of the dialog's buttons. */
    private boolean dismissed;

    private int explanationRes;

    private int helperId;

    private List<PermissionDetail> permissions;

    private int titleRes;

    /**
     * Expected to be PermissionEvent.TYPE_EXPLANATION or TYPE_FURTHER_ACTION_ALLOW_PERMISSIONS.
     * Any other value gets the further-action layout with only the exit button.
     */
    private int type;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance, with the values read in setArguments, across activity
        // recreation.
        setRetainInstance(true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view;
        if (type == PermissionEvent.TYPE_EXPLANATION) {
            view = inflater.inflate(R.layout.permissions_explanation, null);
            TextView explanation = (TextView) view.findViewById(R.id.permissions_explanation_feature);
            // Only the explanation layout shows the request's explanation text; the further-action
            // branch never reads explanationRes.
            explanation.setText(explanationRes);
        } else {
            view = inflater.inflate(R.layout.permissions_further_action, null);
        }

        // populate dialog
        ListView list = (ListView) view.findViewById(R.id.permissions_explanation_permissions);
        // The adapter merges the details by permission group, so the list shows one row per group,
        // not one per permission.
        list.setAdapter(new PermissionListAdapter(getActivity(), permissions));


        // create actionable elements
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(titleRes)
                .setNeutralButton(R.string.permissions_explanation_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before dismiss() so that onDismiss sees a button choice was made and
                        // does not also post an abort event.
                        dismissed = true;
                        PermissionEvent.post(getActivity(), helperId, PermissionEvent.TYPE_ACTIVITY_ABORT);
                        dialog.dismiss();
                    }
                });
        if (type == PermissionEvent.TYPE_EXPLANATION) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissed = true;
                    PermissionEvent.post(getActivity(), helperId, PermissionEvent.TYPE_EXPLANATION_PROCEED);
                    dialog.dismiss();
                }
            });
        }
        else if (type == PermissionEvent.TYPE_FURTHER_ACTION_ALLOW_PERMISSIONS) {
            builder.setPositiveButton(R.string.permissions_explanation_go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissed = true;
                    PermissionEvent.post(getActivity(), helperId, PermissionEvent.TYPE_ACTIVITY_GOTO_SETTINGS);
                    dialog.dismiss();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal not preceded by a button click posts TYPE_EXPLANATION_ABORT. If
        // getActivity() is null, PermissionEvent.post only logs a warning and nothing reaches the
        // bus.
        if (!dismissed) PermissionEvent.post(getActivity(), helperId, PermissionEvent.TYPE_EXPLANATION_ABORT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag whenever the fragment resumes, so an earlier button choice cannot
        // suppress the abort event for a later dismissal.
        dismissed = false;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // With null arguments the fields keep their defaults of zero and null.
        if (args != null) {
            permissions = args.getParcelableArrayList("permissions");
            explanationRes = args.getInt("explanation");
            titleRes = args.getInt("title");
            type = args.getInt("type");
            helperId = args.getInt("helper");
        }
    }
}
