package com.garrobex.widget.alertview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The UI layout for a single alert. Consists of a single RelativeLayout.
 */

@SuppressLint("ViewConstructor")
final class AlertLayout extends RelativeLayout implements AnimationCallback {
  private static final String TAG = "j";

  /**
   * Children are positioned relative to each other by generated view ids. The message anchors
   * RIGHT_OF the icon and LEFT_OF the buttons, and onMeasure rewrites these rules once when the
   * message wraps.
   */
  private final TextView messageView;
  private final View buttonsView;
  private final View iconView;

  private final AlertRouter listener;

  private boolean singleLineOnly;
  private boolean hasMeasured;
  private final boolean debuggable;

  private int backgroundColor;

  /**
   * Set only for a DISMISS button with a timeout greater than 0 and hasTimeout true, so
   * dismissCountdown reaches only countdowns created to dismiss automatically.
   */
  CountdownButton countdownButton = null;

  /**
   * Builds the whole alert in the constructor. createMessage throws when the message resolves to
   * no text, so a constructed layout always has a message view.
   */
  AlertLayout(
      Context context,
      AlertParams params,
      AlertRouter listener,
      int[] defaultColorSchemes) {
    super(context);

    // Padding and the margins below are raw pixel values, not density-scaled.
    setPadding(16, 16, 16, 16);
    // The color and style checks in resolveColors throw only in debuggable builds. Release builds
    // fall back to default colors instead.
    debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    this.listener = listener;
    // The container is registered before any child exists. The icon and buttons are handed to the
    // listener as they are created.
    listener.setContainerView(this);

    // Colors per alert are indexed as: background, primary, secondary
    final int[] colors = {0, 0, 0};

    // resolveColors fills colors in place, so this must run before any view that reads colors[1]
    // is created.
    resolveColors(params.getColors(), defaultColorSchemes, colors);
    backgroundColor = colors[0];
    setBackgroundColor(colors[0]);

    final LayoutHelper lh = new LayoutHelper(context);

    // First create the icon view.
    iconView = createIcon(lh, params.getHeader(), listener);

    // Then create the message view.
    messageView = createMessage(lh, params.getMessage(), colors, iconView);

    // Lastly, create the action buttons view.
    buttonsView = createButtonLayout(lh, params.getButtons(), colors, listener);

    // The icon is created first and the buttons last because each later rule needs the earlier
    // view's id. LEFT_OF can only be added here, after both message and buttons exist.
    if (messageView != null && buttonsView != null) {
      // Make sure the message doesn't overlap the buttons.
      LayoutParams lp = (LayoutParams) messageView.getLayoutParams();
      lp.addRule(RelativeLayout.LEFT_OF, buttonsView.getId());
    }

    // When set, the message layout is never switched to multi-line.
    singleLineOnly = params.getMessage().cancelable;

    final AccessibilityManager manager =
        (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    // Announces the alert when it is built, rather than waiting for focus. The announcement is the
    // platform alert title followed directly by the message text.
    if (manager != null && manager.isEnabled()) {
      AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
      event.getText().add(context.getString(android.R.string.dialog_alert_title) +
              (messageView != null ? messageView.getText() : null));
      event.setSource(this);
      event.setClassName(getClass().getName());
      event.setPackageName(getContext().getPackageName());
      manager.sendAccessibilityEvent(event);
    }
    
  }

  /**
   * Creates the appropriate buttons per the provided ButtonSpecs. Buttons are aligned to the
   * right of the view.
   *
   * @param lh The helper for creating the layout.
   * @param spec The buttons to show with this alert.
   * @param colors The colors of the alert.
   * @param listener The listener monitoring for button presses.
   * @return The new button layout view, or null if no buttons are shown.
   */
  private View createButtonLayout(LayoutHelper lh, AlertParams.ButtonConfig spec,
                                  int[] colors, AlertRouter listener) {
    View buttons = null;
    // Returns before creating a container, so an alert without buttons adds no empty view.
    if (spec.layout == AlertParams.ButtonConfig.ButtonLayout.NONE) {
      return null;
    }
    // The generated id lets the message be placed LEFT_OF and the buttons BELOW it.
    LinearLayout final_buttons = new LinearLayout(getContext());
    final_buttons.setId(View.generateViewId());
    final_buttons.setOrientation(LinearLayout.HORIZONTAL);

    if (spec.layout == AlertParams.ButtonConfig.ButtonLayout.SINGLE) {
      AlertParams.ButtonSpec button_spec = spec.single.getButton();
      View button = createButton(lh, button_spec, colors[1]);
      // The listener is told whether the single button is a dismiss button.
      listener.setNeutralButton(button, button_spec.type == AlertParams.ButtonSpec.ButtonType.DISMISS);
      final_buttons.addView(button);
      buttons = button;
    } else if (spec.layout == AlertParams.ButtonConfig.ButtonLayout.DUAL) {
      // The first entry of a dual layout becomes the negative button and is drawn at 80% alpha.
      // onProgress later overwrites this alpha on every child. Entries whose type is NONE are
      // skipped.
      View neutral = createButton(lh, spec.dual.getFirst(), colors[1]);
      if (neutral != null) {
        neutral.setAlpha(0.80f);
        listener.setNegativeButton(neutral);
        final_buttons.addView(neutral);
      }

      View positive = createButton(lh, spec.dual.getSecond(), colors[1]);
      if (positive != null) {
        listener.setPositiveButton(positive);
        final_buttons.addView(positive);
      }
    } else {
      throw new UnsupportedOperationException("Unsupported ButtonLayout: " + spec.layout.name());
    }

    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.addRule(ALIGN_PARENT_RIGHT);
    lp.addRule(CENTER_VERTICAL);
    addView(final_buttons, lp);
    buttons = final_buttons;

    return buttons;
  }

  /**
   * Returns null for NONE, so callers must handle a missing button. Text and dismiss buttons take
   * their color from textColor, which is the primary font color.
   */
  private View createButton(LayoutHelper lh, AlertParams.ButtonSpec spec, int textColor) {
    View button;
    switch (spec.type) {
      case DRAWABLE:
        Drawable buttonIcon = lh.resolveDrawable(spec.icon, 0);
        ImageButton img = new ImageButton(getContext());
        img.setImageDrawable(buttonIcon);
        lh.styleButton(img);
        if (spec.label != null && !spec.label.isEmpty()) {
          // Set the content description if provided.
          img.setContentDescription(spec.label);
        }
        button = img;
        break;
      case TEXT:
        CharSequence text = lh.resolveText(spec.text, 0);
        Button txt = new Button(getContext());
        txt.setText(text);
        txt.setTextColor(textColor);
        txt.setBackgroundColor(Color.TRANSPARENT);
        if (spec.label != null && !spec.label.isEmpty()) {
          // Set the content description if provided.
          txt.setContentDescription(spec.label);
        } else if (text != null && text.length() > 0) {
          // Else copy the text into the content description.
          txt.setContentDescription(text);
        }
        button = txt;
        break;
      case DISMISS:
        Drawable icon =
            getContext().getResources().getDrawable(AlertViewResources.DrawableRes.ic_close_grey600_24dp);
        final ImageButton buttonHappy;
        // A positive timeout shows a countdown ring. The button is recorded for dismissCountdown
        // only when hasTimeout is set.
        if (spec.timeout > 0) {
          CountdownButton cb = new CountdownButton(getContext(), textColor, spec.timeout, spec.hasTimeout);
          buttonHappy = cb;
          button = buttonHappy;
          if (spec.hasTimeout) {
            countdownButton = cb;
          }
        } else {
          buttonHappy = new ImageButton(getContext());
          button = buttonHappy;
        }

        buttonHappy.setImageDrawable(icon);
        lh.styleButton(buttonHappy);
        buttonHappy.setColorFilter(textColor);
        buttonHappy.setPadding(12, 12, 12, 12);

        if (spec.label != null && !spec.label.isEmpty()) {
          buttonHappy.setContentDescription(spec.label);
        } else {
          // Falls back to the platform "OK" string so the icon-only button always has a content
          // description.
          buttonHappy.setContentDescription(getContext().getString(android.R.string.ok));
        }

        break;
      case NONE:
        button = null;
        break;
      default:
        throw new UnsupportedOperationException("Unsupported button type: " + spec.type.name());
    }

    return button;
  }

  /**
   * Creates the header image based on the provided drawable.
   *
   * @param lh The layout helper for the views.
   * @param header Holds the drawable to show in the header. A content description for the image is supplied.
   * @param listener Informed when the icon view is added.
   * @return The View showing the image.
   */
  private View createIcon(LayoutHelper lh, AlertParams.HeaderSpec header, AlertRouter listener) {
    // Returns null when no drawable resolves. The message is then aligned to the parent's left
    // edge.
    final Drawable iconDrawable = lh.resolveDrawable(header.image, header.imageResId);
    if (iconDrawable == null) {
      return null;
    }

    final ImageView iconView = new ImageView(getContext());
    iconView.setId(View.generateViewId());
    iconView.setImageDrawable(iconDrawable);
    lh.styleImage(iconView);
    iconView.setContentDescription(header.title);
    LayoutParams lp =
        new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.addRule(ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);
    addView(iconView, lp);
    listener.setIconView(iconView);
    return iconView;
  }

  /**
   * Creates the message view in the alert based on the provided message string or resource ID.
   *
   * @param lh The layout helper for the views.
   * @param message Holds the message to show.
   * @param colors An array containing the colors in order of background, primary, secondary.
   * @return The view showing the message.
   */
  private TextView createMessage(LayoutHelper lh, MessageParams.MessageSpec message, int[] colors, View anchor) {
    // A null result throws before any view is added, so the constructor never gets a null message
    // view.
    CharSequence message_text = lh.resolveText(message.message, message.messageResId);
    TextView message_view;

    if (message_text == null) {
      throw new IllegalArgumentException("No text in the alert");
    }
    message_view = new TextView(getContext());
    message_view.setId(View.generateViewId());
    message_view.setText(message_text);
    message_view.setTextColor(colors[1]);
    LayoutParams params =
            new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = 16;
    if (anchor != null) {
      params.addRule(RelativeLayout.RIGHT_OF, anchor.getId());
    } else {
      params.addRule(ALIGN_PARENT_LEFT);
    }
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    addView(message_view, params);

    return message_view;
  }

  /**
   * Resolves the colors for the current alert. Based on the passed styles or custom colors this
   * fills an array of colors containing in order the background color, primary font color and
   * secondary font color.
   *
   * @param scheme A single AlertStyle to be applied to this alert.
   * @param defaultColorSchemes An array of style resources indexed by alert style.
   * @param results An array to push the results into.
   */
  private void resolveColors(
      AlertParams.ColorConfig scheme, int[] defaultColorSchemes, int[] results) {
    int colorStyle = 0;
    int themeStyle = 0;
    // If the style is custom, then use the colors supplied in the params.
    if (scheme.colorScheme == AlertStyle.CUSTOM) {
      if (scheme.accentColor == 0) {
        results[0] = scheme.styleFlags;
        if (scheme.theme == AlertParams.Theme.BRIGHT) {
          themeStyle = AlertViewResources.Style.FontColors_Bright;
        } else if(scheme.theme == AlertParams.Theme.DARK){
          themeStyle = AlertViewResources.Style.FontColors_Dark;
        } else {
          throw new UnsupportedOperationException("Only dark or bright font colors allowed");
        }
      } else {
        colorStyle = scheme.accentColor;
      }
    } else {
      colorStyle = defaultColorSchemes[scheme.colorScheme.ordinal()];
    }

    // colorStyle stays 0 only on the direct custom-color path, which skips the style lookup.
    if (colorStyle != 0) {
      final TypedArray alertStyle =
          getContext().getTheme().obtainStyledAttributes(colorStyle, AlertViewResources.Styleable.AlertAppearance);

      if (debuggable) {
        if (alertStyle.getIndexCount() == 0) {
          throw new IllegalArgumentException(
              "Assigned style " + colorStyle + " cannot be loaded");
        }

        if (!alertStyle.hasValue(AlertViewResources.Styleable.AlertAppearance_backgroundColor)) {
          throw new IllegalArgumentException(
              "Assigned style "
                  + colorStyle
                  + " does not have a background color. Please make sure the style matches R.styleable.AlertAppearance");
        }

        if (!alertStyle.hasValue(AlertViewResources.Styleable.AlertAppearance_fontColors)) {
          throw new IllegalArgumentException(
              "Assigned style "
                  + colorStyle
                  + " does not have a style for the font colors. Please make sure the style"
                  + " matches R.styleable.AlertAppearance");
        }
      }

      results[0] =
          alertStyle.getColor(AlertViewResources.Styleable.AlertAppearance_backgroundColor, Color.WHITE);
      // Returns 0 when the style has no fontColors entry.
      themeStyle = alertStyle.getResourceId(AlertViewResources.Styleable.AlertAppearance_fontColors, 0);

      // The TypedArray is recycled only after every value has been read from it.
      alertStyle.recycle();
    }

    // This check exists separately from the above, so that custom colors can have a style for them.
    if (themeStyle != 0) {
      TypedArray fontStyle =
          getContext().getTheme().obtainStyledAttributes(themeStyle, AlertViewResources.Styleable.FontColors);

      if (debuggable) {
        if (!fontStyle.hasValue(AlertViewResources.Styleable.FontColors_primaryFontColor)) {
          throw new IllegalArgumentException(
              "Cannot find the primary font color in style " + themeStyle);
        }

        if (!fontStyle.hasValue(AlertViewResources.Styleable.FontColors_secondaryFontColor)) {
          throw new IllegalArgumentException(
              "Cannot find the secondary font color in style " + themeStyle);
        }
      }

      results[1] =
          fontStyle.getColor(AlertViewResources.Styleable.FontColors_primaryFontColor, Color.WHITE);
      results[2] =
          fontStyle.getColor(AlertViewResources.Styleable.FontColors_secondaryFontColor, Color.WHITE);

      fontStyle.recycle();
    }

    // Color.WHITE is the fallback used for every lookup above. In debuggable builds, a font color
    // that is genuinely white therefore counts as unresolved and throws.
    if (debuggable) {
      if (results[0] == Color.WHITE) {
        throw new IllegalArgumentException("Could not resolve the background color for the alert");
      }

      if (results[1] == Color.WHITE) {
        throw new IllegalArgumentException(
            "Could not resolve the primary font color for the alert");
      }

      if (results[2] == Color.WHITE) {
        throw new IllegalArgumentException(
            "Could not resolve the secondary font color for the alert");
      }
    }
  }

  public void dismissCountdown() {
    if (countdownButton != null) {
      countdownButton.dismiss();
    }
  }

  @Override
  public void onProgress(AnimationCallback.AnimationProgress progress) {
    // The first phase drives background alpha while the RGB is kept. For example, 0.5 gives (int)
    // 127.5 = 127. The second phase sets each child's alpha.
    backgroundColor = Color.argb((int) (255 * progress.getFirstPhase()), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
    setBackgroundColor(backgroundColor);

    final int count = getChildCount();

    for (int i = 0; i < count; i++) {
      getChildAt(i).setAlpha(progress.getSecondPhase());
    }
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // The node text is the generic alert title. The message text is added separately in
    // onPopulateAccessibilityEvent.
    info.setText(getContext().getString(android.R.string.dialog_alert_title));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The layout is decided only once, on the first measure. Later width changes never switch it
    // back to single-line.
    if (!hasMeasured) {
      // A wrapped message switches to a stacked layout. The message goes to the top at full width,
      // with no LEFT_OF rule, and the buttons go below it.
      if (messageView.getLineCount() > 1 && !singleLineOnly) {
        // Align the icon to the top.
        if (iconView != null) {
          LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
          iconParams.removeRule(CENTER_VERTICAL);
          iconParams.addRule(ALIGN_PARENT_TOP);
        }

        // Now the message can be adjusted.
        LayoutParams newParams = (LayoutParams) messageView.getLayoutParams();
        newParams.removeRule(LEFT_OF);
        newParams.removeRule(CENTER_VERTICAL);
        newParams.addRule(ALIGN_PARENT_TOP);

        if (buttonsView != null) {
          // Move the buttons below the message view, too.
          LayoutParams buttonParams = (LayoutParams) buttonsView.getLayoutParams();
          buttonParams.addRule(BELOW, messageView.getId());
        }

        // Measures again so the changed rules take effect in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      hasMeasured = true;
    }
  }

  @Override
  public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
    super.onPopulateAccessibilityEvent(event);

    CharSequence text = messageView.getText();
    if (!TextUtils.isEmpty(text)) {
      event.getText().add(text);
    }
  }
}
