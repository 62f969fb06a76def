package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The folder's title field. Back while the keyboard is up ends the edit through the folder, the
 * same way the Done action does, instead of only hiding the keyboard.
 */
public class FolderEditText extends EditText {

    private FolderFragment folder;

    public FolderEditText(Context context) {
        super(context);
    }

    public FolderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFolder(FolderFragment folder) {
        this.folder = folder;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && folder != null && hasFocus()) {
            folder.commitTitleEdit();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
