package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.Shortcut;

/**
 * The header section of the shortcut popup: the shortcut's title with the app info and edit
 * appearance actions.
 */
public class PopupAboutView extends FrameLayout {

    public Shortcut shortcut;

    public int shortcutWidth;

    public int shortcutHeight;

    public PopupAboutView(Context context) {
        super(context);
    }

    public PopupAboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the shortcut's title.
     */
    public void bind() {
        final TextView title = (TextView) findViewById(R.id.popup_about_title);
        if (title != null && shortcut != null) {
            title.setText(shortcut.getTitle());
        }
    }

    /**
     * The edit action needs the app's component, so it is hidden for a shortcut without one. In
     * the dark theme both icons are drawn white.
     */
    public void updateActionIcons() {
        final ImageView infoIcon = (ImageView) findViewById(R.id.info_icon);
        final ImageView editIcon = (ImageView) findViewById(R.id.edit_icon);
        final boolean hasComponent = shortcut != null && shortcut.getIntent() != null
                && shortcut.getIntent().getComponent() != null;
        editIcon.setVisibility(hasComponent ? View.VISIBLE : View.GONE);

        if (LauncherPreferences.getInstance(getContext()).isDarkTheme()) {
            infoIcon.setColorFilter(Color.WHITE);
            editIcon.setColorFilter(Color.WHITE);
        } else {
            infoIcon.clearColorFilter();
            editIcon.clearColorFilter();
        }
    }

    /**
     * The title may take the popup's width less the room of the two action icons.
     */
    public void setTitleMaxWidth(int width) {
        final TextView title = (TextView) findViewById(R.id.popup_about_title);
        if (title != null) {
            final int iconsWidth = findViewById(R.id.info_icon).getLayoutParams().width
                    + findViewById(R.id.edit_icon).getLayoutParams().width;
            title.setMaxWidth(Math.max(0, width - iconsWidth));
        }
    }
}
