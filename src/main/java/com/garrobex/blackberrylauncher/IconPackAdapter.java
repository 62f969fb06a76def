/*
 * Binds a list of IconPack objects into a RecyclerView grid. Each holder shows the pack activity's
 * label and an icon loaded through PackageManager, and is activated when its pack is the same
 * object as selectedPack. A tap hands the pack and the holder's ImageView to the PreviewListener,
 * and setSelectedPack moves the mark by rebinding every item. A null list becomes an empty one, so
 * the grid shows nothing.
 */
package com.garrobex.blackberrylauncher;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.colorfilter.IconPack;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of icon packs: each pack's icon and label, the selected one marked. A tap asks the
 * listener for a preview of the pack.
 */
public class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapter.PackHolder> {

    public interface PreviewListener {
        void onPreviewRequested(IconPack pack, View iconView);
    }

    static class PackHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        PackHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_pack_item_icon);
            label = (TextView) itemView.findViewById(R.id.icon_pack_item_label);
        }
    }

    private final PackageManager packageManager;
    private final PreviewListener listener;
    private List<IconPack> packs;
    private IconPack selectedPack;

    public IconPackAdapter(PackageManager packageManager, List<IconPack> packs, IconPack selectedPack,
                           PreviewListener listener) {
        this.packageManager = packageManager;
        // Replacing null with an empty list keeps getItemCount and onBindViewHolder from
        // dereferencing null.
        this.packs = packs != null ? packs : new ArrayList<IconPack>();
        this.selectedPack = selectedPack;
        this.listener = listener;
    }

    public IconPack getSelectedPack() {
        return selectedPack;
    }

    public void setSelectedPack(IconPack pack, View iconView) {
        selectedPack = pack;
        // Rebinds every holder, so the activated state leaves the old pack and appears on the new
        // one.
        notifyDataSetChanged();
    }

    public void setPacks(List<IconPack> packs) {
        // As in the constructor, null becomes an empty list.
        this.packs = packs != null ? packs : new ArrayList<IconPack>();
    }

    @Override
    public PackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent only
        // supplies layout params.
        return new PackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_pack_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final PackHolder holder, int position) {
        final IconPack pack = packs.get(position);
        IconPack.ActivityEntry info = pack.getInfo();

        holder.label.setText(info.getLabel(holder.itemView.getContext()));
        holder.icon.setImageDrawable(loadIcon(info));
        // The comparison is by reference, so an equal pack held as a different instance is not
        // marked.
        holder.itemView.setActivated(pack == selectedPack);
        // Setting the listener on each bind replaces the one from an earlier bind, so a recycled
        // holder reports the pack it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPreviewRequested(pack, holder.icon);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    /** The pack activity's icon, else its app's icon, else the system default. */
    private Drawable loadIcon(IconPack.ActivityEntry info) {
        try {
            // A null activity name falls back to the app icon.
            if (info.activityName != null) {
                return packageManager.getActivityIcon(new ComponentName(info.packageName, info.activityName));
            }
            return packageManager.getApplicationIcon(info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }
}
