/*
 * Binds one row per shortcut with its title and an icon computed by renderIcon on every bind. No
 * icon is cached, so each bind queries the packs again. The list reference is kept as given, and a
 * null list becomes an empty one.
 */
package com.garrobex.blackberrylauncher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.colorfilter.IconPack;
import com.garrobex.blackberrylauncher.items.Shortcut;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps' icons as an icon pack draws them: the pack's own icon for the app, else the
 * app's icon on the pack's layers; the default pack and then the app's icon stand in when the pack
 * has nothing.
 */
public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewHolder> {

    /**
     * Holds the row's icon and label views, looked up once when the row is inflated.
     */
    static class PreviewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        PreviewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_pack_item_icon);
            label = (TextView) itemView.findViewById(R.id.icon_pack_item_label);
        }
    }

    private final List<Shortcut> shortcuts;
    private final IconPack pack;
    private final IconPack defaultPack;

    public PreviewAdapter(List<Shortcut> shortcuts, IconPack pack, IconPack defaultPack) {
        this.shortcuts = shortcuts != null ? shortcuts : new ArrayList<Shortcut>();
        this.pack = pack;
        this.defaultPack = defaultPack;
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreviewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_pack_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        Shortcut shortcut = shortcuts.get(position);
        holder.label.setText(shortcut.getTitle());
        holder.icon.setImageDrawable(renderIcon(shortcut));
    }

    @Override
    public int getItemCount() {
        return shortcuts.size();
    }

    /**
     * Tries pack, then defaultPack. For each, the pack's icon for the component and user comes
     * first, else the app icon composed onto that pack's layers, and the first non-null result
     * wins. E.g. with pack null and a default pack lacking the component, the default pack's
     * composed icon is returned. If neither gives anything, the plain app icon is used.
     */
    private Drawable renderIcon(Shortcut shortcut) {
        Drawable appIcon = shortcut.getIconOrDefault();
        ComponentName component = shortcut.getIntent() != null ? shortcut.getIntent().getComponent() : null;
        for (IconPack source : new IconPack[] {pack, defaultPack}) {
            // A missing pack is skipped, so either argument may be null.
            if (source == null) {
                continue;
            }
            Drawable icon = component != null ? source.getIcon(component, shortcut.getUserSerial()) : null;
            // Composing needs positive intrinsic sizes; a drawable reporting -1, meaning it has no
            // intrinsic size, is not composed.
            if (icon == null && appIcon != null && appIcon.getIntrinsicWidth() > 0 && appIcon.getIntrinsicHeight() > 0) {
                icon = source.composeDrawable(appIcon);
            }
            if (icon != null) {
                return icon;
            }
        }
        return appIcon;
    }
}
