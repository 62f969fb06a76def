/*
 * Adapts a list of PermissionDetail values for a ListView as one row per permission group, each
 * row showing the group's label, icon and an explanation. The rows are built once in the
 * constructor. The group's label and icon are loaded from the PackageManager each time a row is
 * drawn.
 */
package com.garrobex.common.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter to present a list of permissions and associated explanations.
 */
class PermissionListAdapter extends BaseAdapter {
    private List<Pair<PermissionGroupInfo,Integer>> groups;

    private LayoutInflater inflater;

    private PackageManager packageManager;

    /** Convert a set of permission details to a list of group details, keeping the first explanation of each group. */
    private List<Pair<PermissionGroupInfo,Integer>> buildGroups(List<PermissionDetail> details) {
        // Keeps first-seen order, and a group seen again contributes nothing more. Example:
        // details in groups A, B, A give two rows, A with the first detail's explanation and B.
        // Every detail must carry a non-null groupInfo here.
        List<Pair<PermissionGroupInfo,Integer>> groups = new ArrayList<>();
        Set<String> groupNames = new HashSet<>();

        for (PermissionDetail detail : details) {
            if (!groupNames.contains(detail.groupInfo.name)) {
                groupNames.add(detail.groupInfo.name);
                groups.add(new Pair<>(detail.groupInfo, detail.explanationRes));
            }
        }
        return groups;
    }

    public PermissionListAdapter(Activity activity, List<PermissionDetail> details) {
        this.packageManager = activity.getPackageManager();
        this.inflater = activity.getLayoutInflater();
        groups = buildGroups(details);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id because the groups list never changes after construction.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses a recycled row view when the ListView passes one and inflates a new row
        // otherwise. All three child views are refilled either way.
        if (view == null) view = inflater.inflate(R.layout.permission_info, viewGroup, false);

        ImageView icon = (ImageView) view.findViewById(R.id.permission_info_icon);
        TextView name = (TextView) view.findViewById(R.id.permission_info_name);
        TextView explanation = (TextView) view.findViewById(R.id.permission_info_explanation);

        // The cast matches what getItem returns, since groups holds only these pairs.
        final Pair<PermissionGroupInfo,Integer> group = (Pair<PermissionGroupInfo,Integer>) getItem(i);
        name.setText(group.first.loadLabel(packageManager));
        explanation.setText(group.second);
        icon.setImageDrawable(group.first.loadIcon(packageManager));

        return view;
    }
}
