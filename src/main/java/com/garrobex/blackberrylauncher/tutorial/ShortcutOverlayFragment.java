/*
 * Onboarding page that introduces the shortcut key. onCreateView replaces the '@' in the details
 * text with the key's icon. The enter animator places the title, fades every element in together,
 * and fades the key graphic in last. createFadeIn reads previouslyCreated from OnboardingPage, so
 * a page shown again keeps its views at full opacity.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.util.FontScale;

public class ShortcutOverlayFragment extends OnboardingPage {

    /**
     * A fontSize of 0 skips resizing, which is how the icon views are passed. Any other value must
     * name an integer resource, and the view must be a TextView. For example, a resource value of
     * 20 and a factor of 0.5 from FontScale gives 10 in setTextSize's default sp unit.
     */
    private Animator createFadeIn(int viewId, int fontSize) {
        View view = getView().findViewById(viewId);
        if (fontSize != 0) {
            final float textSize = getResources().getInteger(fontSize) * FontScale.getFontScaleInverse();
            TextView textView = (TextView) view;
            textView.setTextSize(textSize);
        }
        view.setVisibility(View.VISIBLE);
        if (!previouslyCreated) {
            view.setAlpha(0.0f);
        }
        // When previouslyCreated is true this runs from 1 to 1, so nothing visibly fades.
        return ObjectAnimator.ofFloat(view, "alpha", previouslyCreated ? 1.0f : 0.0f, 1f);
    }

    public static ShortcutOverlayFragment newInstance() {
        return new ShortcutOverlayFragment();
    }
    private Animator createIntroAnimator() {
        AnimatorSet animationAll = new AnimatorSet();

        // Place the title a quarter of the display height (in px) from the top.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        View titleTextView = getView().findViewById(R.id.text_universal_shortcut_key_title);
        ViewGroup.MarginLayoutParams mtp = (ViewGroup.MarginLayoutParams)titleTextView.getLayoutParams();
        // For example, 2400 px tall gives 2400 / 4 = 600.
        mtp.topMargin = (int)(dm.heightPixels / 4.0f);
        titleTextView.setLayoutParams(mtp);

        // All the with() views fade in together; before() makes the shortcut key image start only
        // after they finish.
        animationAll.play(createFadeIn(R.id.text_universal_shortcut_key_title, R.integer.title_size))
                .with(createFadeIn(R.id.text_universal_shortcut_key_details, R.integer.paragraph_size))
                .with(createFadeIn(R.id.shortpress_universal_shortcut_key_icon, 0))
                .with(createFadeIn(R.id.longpress_universal_shortcut_key_icon, 0))
                .with(createFadeIn(R.id.text_shortpress_universal_shortcut_key_extra,
                        R.integer.universal_key_string_size))
                .with(createFadeIn(R.id.text_longpress_universal_shortcut_key_extra,
                        R.integer.universal_key_string_size))
                .with(createFadeIn(R.id.text_keyboard_shortcuts_extra, R.integer.extra_size))
                .before(createFadeIn(R.id.universal_shortcut_key, 0));
        return animationAll;
    }
    @Override
    public Animator createEnterAnimator() {
        return createIntroAnimator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_overlay_universal_shortcut_key, container, false);
        TextView textDetails = (TextView) rootView
                .findViewById(R.id.text_universal_shortcut_key_details);

        if (textDetails != null) {
            String textString = textDetails.getText().toString();
            if (textString == null) {
                return rootView;
            }
            SpannableString textLayout = new SpannableString(textString);

            // Only the first '@' is replaced, and text without one stays plain. For "Press @ now"
            // the index is 6, and the span covers characters 6 to 7, the '@' alone.
            int atSymbolIndex = textString.indexOf(String.valueOf('@'));
            if (atSymbolIndex == -1) {
                return rootView;
            }
            Drawable d = getResources().getDrawable(R.drawable.ic_universal_shortcut_icon);
            int size = getResources().getInteger(R.integer.universal_icon_size);
            // ImageSpan draws the drawable at its bounds, so they must be set; the size integer is
            // used directly as pixels.
            d.setBounds(0, 0, size, size);

            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            textLayout.setSpan(span, atSymbolIndex, atSymbolIndex + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            textDetails.setText(textLayout);
        }
        return rootView;
    }
}
