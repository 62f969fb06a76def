/*
 * Holds the whole setup of one alert (colors, header image and title, message, cancelable flag and
 * button layout) and saves it to or restores it from an Android Parcel. Builder and TimedBuilder
 * change one shared AlertParams in place. Building a TimedBuilder switches that alert to a
 * single-button layout, and a timeout then turns the button into a DISMISS button. realizeView
 * validates the setup, marks the object realized and creates the AlertLayout that
 * getAnimationCallback returns, so that callback is null before realization. writeToParcel and the
 * Parcel constructor must handle fields in exactly the same order.
 */
package com.garrobex.widget.alertview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Describes a styled alert: its color scheme, header image and buttons.
 * Can be written to and restored from a Parcel.
 */
public final class AlertParams extends MessageParams {
    /**
     * Set only by realizeView and null until then; equals ignores it.
     */
    private AlertLayout alertView;
    private final ColorConfig colors = new ColorConfig();
    private final HeaderSpec header = new HeaderSpec();
    private final ButtonConfig buttons = new ButtonConfig();

    /**
     * Creates a new AlertParams object.
     */
    public AlertParams() {}

    /**
     * Used by the parcel framework to restore a saved AlertParams object.
     */
    private AlertParams(Parcel source) {
        this();

        // read all save-required fields in the same order as
        // the writes happen in the writeToParcel method
        colors.colorScheme = AlertStyle.values()[source.readInt()];
        colors.accentColor = source.readInt();
        colors.theme = Theme.values()[source.readInt()];
        colors.styleFlags = source.readInt();

        // Each optional value is preceded by a 1/0 presence flag; on 0 the field keeps its
        // default, for example header.image stays null and header.title stays empty.
        if (source.readInt() == 1) {
            Bitmap image = source.readParcelable(getClass().getClassLoader());
            header.image = new BitmapDrawable(image);
        }
        header.imageResId = source.readInt();

        if (source.readInt() == 1) {
            header.title = source.readString();
        }

        if (source.readInt() == 1) {
            params.message = source.readString();
        }

        params.messageResId = source.readInt();
        params.cancelable = source.readByte() == 0 ? false : true;

        // A NONE layout was written with no button data, so nothing more is read for it.
        buttons.layout = ButtonConfig.ButtonLayout.values()[source.readInt()];

        if (buttons.layout == ButtonConfig.ButtonLayout.SINGLE) {
            buttons.single = new SingleButton();
            readButtonSpec(source, buttons.single.button);
        } else if (buttons.layout == ButtonConfig.ButtonLayout.DUAL) {
            buttons.dual = new DualButtons();
            // Second is read before first, mirroring writeToParcel; swapping either side would
            // exchange the two buttons.
            readButtonSpec(source, buttons.dual.second);
            readButtonSpec(source, buttons.dual.first);
        }
    }

    /**
     * Wraps one AlertParams and changes it in place; getParams returns that same instance.
     */
    public static class Builder {
        final AlertParams params;

        public Builder() {
            params = new AlertParams();
        }

        Builder(AlertParams params) {
            this.params = params;
        }

        public Builder setImageResource(int imageResId) {
            params.setMessage(imageResId);
            params.setCancelable(true);

            return this;
        }

        public Builder setImage(Drawable drawable) {
            params.setImage(drawable);

            return this;
        }

        /**
         * Pick one of the built-in color scheme enumerated types.
         */
        public Builder setColorScheme(AlertStyle style) {
            params.setColorScheme(style);

            return this;
        }

        public Builder setAlertType(AlertListener type) {
            params.addListener(type);

            return this;
        }

        /**
         * Creating the TimedBuilder calls useSingleButton, which drops any dual buttons on the
         * shared params.
         */
        public TimedBuilder build() {
            return new TimedBuilder(params);
        }

        /**
         * TimedBuilder overrides this method, so the call on build()'s result sets the button
         * timeout; for example 3000 makes the single button a DISMISS button with timeout 3000.
         */
        public TimedBuilder buildWithTimeout(long millis) {
            return build().buildWithTimeout(millis);
        }


        public AlertParams getParams() {
            return params;
        }
    }

    public static class TimedBuilder extends Builder {
        /**
         * The single button that existed when this builder was created; timeouts are applied to
         * it.
         */
        final private ButtonSpec button;

        TimedBuilder(AlertParams params) {
            super(params);
            button = params.useSingleButton().getButton();
        }

        @Override
        public TimedBuilder buildWithTimeout(final long millis) {
            button.setTimeout(millis);
            return this;
        }

    }

    public void setImage(Drawable drawable) {
        checkModifiable();
        header.image = drawable;
        // Clearing the resource id leaves the drawable as the only header image source.
        header.imageResId = 0;
    }

    public void setColorScheme(AlertStyle scheme) {
        checkModifiable();
        // Only built-in schemes are accepted; accentColor is then taken from the scheme's
        // attribute id and overwrites any earlier value.
        if (scheme == AlertStyle.CUSTOM) {
            throw new IllegalArgumentException("For custom colors, use the setColors method");
        }
        colors.colorScheme = scheme;
        colors.accentColor = scheme.getAttrId();

    }

    // Views of this alert are only created through realizeView
    @Override
    protected View createView(Context context, ViewGroup parent) {
        throw new UnsupportedOperationException("This method should never have been called");
    }

    /**
     * Validates all fields, marks this alert as realized and creates its view.
     * Debuggable apps run the validation a second time.
     */
    @Override
    protected View realizeView(Context context, ViewGroup parent, AlertRouter router,
                               int[] margins) {
        validate();
        markRealized();

        // Tests the FLAG_DEBUGGABLE bit in the application flags; any nonzero result means the app
        // is debuggable.
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (debuggable) {
            validate();
        }

        // Kept so getAnimationCallback can hand the same layout back.
        alertView = new AlertLayout(context, this, router, margins);
        return alertView;
    }

    @Override
    protected AnimationCallback getAnimationCallback() {
        return alertView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof AlertParams)) {
            return false;
        }
        AlertParams rhs = (AlertParams)other;

        // Compares all four state groups; a realized alert can therefore equal an unrealized one
        // with the same settings.
        return buttons.equals(rhs.buttons) && params.equals(rhs.params) &&
                header.equals(rhs.header) && colors.equals(rhs.colors);
    }

    ColorConfig getColors() {
        return colors;
    }

    HeaderSpec getHeader() {
        return header;
    }

    /**
     * Switches to the single button layout, if not already in it,
     * and returns that button.
     */
    public SingleButton useSingleButton() {
        checkModifiable();

        // When the layout is already SINGLE, the existing button is returned with its settings
        // intact, so repeated calls give the same instance; otherwise any dual buttons are
        // discarded.
        if (buttons.layout != ButtonConfig.ButtonLayout.SINGLE) {
            buttons.single = new SingleButton();
            buttons.dual = null;
            buttons.layout = ButtonConfig.ButtonLayout.SINGLE;
        }
        return buttons.single;
    }

    ButtonConfig getButtons() {
        return buttons;
    }

    /**
     * Throws from the message params or from the active button layout; a NONE layout has no button
     * check.
     */
    private void validate() {
        params.validate();
        buttons.validate();
    }

    /**
     * Creator for restoring AlertParams objects from a Parcel.
     */
    public static final Parcelable.Creator<AlertParams> CREATOR
        = new Parcelable.ClassLoaderCreator<AlertParams>() {

            @Override
            public AlertParams createFromParcel(Parcel source) {
                return new AlertParams(source);
            }

            @Override
            public AlertParams createFromParcel(Parcel source, ClassLoader loader) {
                // The supplied loader is not used; bitmaps are read with this class's own loader.
                return createFromParcel(source);
            }

            @Override
            public AlertParams[] newArray(int size) {
                return new AlertParams[size];
            }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: colors, header image, image id, title, message, message id, cancelable, then the
        // button layout and its buttons.
        dest.writeInt(colors.colorScheme.ordinal());
        dest.writeInt(colors.accentColor);
        dest.writeInt(colors.theme.ordinal());
        dest.writeInt(colors.styleFlags);

        // Only a BitmapDrawable header is written; any other drawable type comes back null, though
        // imageResId is still kept.
        if (header.image instanceof BitmapDrawable) {
            dest.writeInt(1);
            Bitmap icon = ((BitmapDrawable)header.image).getBitmap();
            dest.writeParcelable(icon, flags);
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(header.imageResId);

        // title is dereferenced, so it must not be null; an empty title writes flag 0 and restores
        // as the default empty string.
        if (!header.title.isEmpty()) {
            dest.writeInt(1);
            dest.writeString(header.title);
        } else {
            dest.writeInt(0);
        }

        // The message is written as a plain String, so styling carried by a CharSequence does not
        // survive the round trip.
        if (params.message != null && !params.message.toString().isEmpty()) {
            dest.writeInt(1);
            dest.writeString(params.message.toString());
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(params.messageResId);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte)(params.cancelable ? 1 : 0));

        dest.writeInt(buttons.layout.ordinal());
        if (buttons.layout == ButtonConfig.ButtonLayout.SINGLE) {
            writeButtonSpec(dest, flags, buttons.single.button);
        } else if (buttons.layout == ButtonConfig.ButtonLayout.DUAL) {
            // Second before first, matching the read order in the Parcel constructor.
            writeButtonSpec(dest, flags, buttons.dual.second);
            writeButtonSpec(dest, flags, buttons.dual.first);
        }
    }

    /**
     * Field order here must match readButtonSpec exactly, because the two share no field tags.
     */
    private void writeButtonSpec(Parcel dest, int flags, ButtonSpec button) {
        dest.writeInt(button.type.ordinal());
        if (!button.label.isEmpty()) {
            dest.writeInt(1);
            dest.writeString(button.label);
        } else {
            dest.writeInt(0);
        }

        // A non-null icon must be a BitmapDrawable; the cast fails for any other drawable type.
        if (button.icon != null) {
            dest.writeInt(1);
            Bitmap icon = ((BitmapDrawable)button.icon).getBitmap();
            dest.writeParcelable(icon, flags);
        } else {
            dest.writeInt(0);
        }

        if (button.text != null && !button.text.toString().isEmpty()) {
            dest.writeInt(1);
            dest.writeString(button.text.toString());
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(button.textColor);
        // The timeout is written even when hasTimeout is false, so its raw value also round-trips.
        dest.writeLong(button.timeout);

        if (button.hasTimeout) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    private void readButtonSpec(Parcel source, ButtonSpec button) {
        // Fields not flagged as present keep their ButtonSpec defaults, such as an empty label and
        // null text and icon.
        button.type = ButtonSpec.ButtonType.values()[source.readInt()];

        if (source.readInt() == 1) {
            button.label = source.readString();
        }

        if (source.readInt() == 1) {
            Bitmap icon = source.readParcelable(getClass().getClassLoader());
            button.icon = new BitmapDrawable(icon);
        }

        if (source.readInt() == 1) {
            button.text = source.readString();
        }

        button.textColor = source.readInt();
        button.timeout = source.readLong();
        button.hasTimeout = source.readInt() == 1;
    }

    /**
     * Defaults are the DEFAULT scheme, accent 0, theme NONE and flags 0; equality checks all four.
     */
    static class ColorConfig {
        AlertStyle colorScheme = AlertStyle.DEFAULT;
        int accentColor = 0;
        Theme theme = Theme.NONE;
        int styleFlags;

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof ColorConfig)) {
                return false;
            }
            ColorConfig rhs = (ColorConfig)other;
            return colorScheme == rhs.colorScheme && accentColor == rhs.accentColor &&
                    theme == rhs.theme && styleFlags == rhs.styleFlags;
        }
    }

    static class HeaderSpec {
        Drawable image;
        int imageResId = 0;
        String title = "";

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof HeaderSpec)) {
                return false;
            }
            HeaderSpec rhs = (HeaderSpec)other;

            boolean equals = true;
            // Drawable does not override equals, so images compare by identity; a header restored
            // from a Parcel holds a new BitmapDrawable and does not equal the original.
            equals = equals && (image == null ? rhs.image == null : image.equals(rhs.image));
            equals = equals && (title == null ? rhs.title == null : title.equals(rhs.title));

            return equals && imageResId == rhs.imageResId;
        }
    }

    /**
     * layout picks which of single and dual is in use; validate checks only that one.
     */
    static class ButtonConfig {
        SingleButton single;
        DualButtons dual;
        ButtonLayout layout = ButtonLayout.NONE;

        void validate() {
            if (layout == ButtonLayout.SINGLE) {
                single.validate();
            } else if (layout == ButtonLayout.DUAL) {
                dual.validate();
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof ButtonConfig)) {
                return false;
            }
            ButtonConfig rhs = (ButtonConfig)other;

            boolean equals = true;
            // A container is compared only when this side holds one; layout is always compared.
            if (single != null)
                equals = equals && single.equals(rhs.single);
            if (dual != null)
                equals = equals && dual.equals(rhs.dual);

            return equals && layout == rhs.layout;
        }

        enum ButtonLayout {
            NONE,
            SINGLE,
            DUAL
        }
    }

    public static abstract class ButtonContainer {
        ButtonContainer() { }
    }

    public static final class SingleButton extends ButtonContainer {
        final ButtonSpec button = new ButtonSpec();

        public ButtonSpec getButton() {
            return button;
        }

        /**
         * A single button needs a concrete type; for example, a button given a timeout has type
         * DISMISS and passes.
         */
        void validate() {
            if (button.type == ButtonSpec.ButtonType.NONE) {
                throw new UnsupportedOperationException("Button spec type NONE " +
                        "is not supported in the single button case");
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof SingleButton)) {
                return false;
            }
            SingleButton rhs = (SingleButton)other;
            return button.equals(rhs.button);
        }
    }

    public static final class DualButtons extends ButtonContainer {
        final ButtonSpec first = new ButtonSpec();
        final ButtonSpec second = new ButtonSpec();

        public ButtonSpec getFirst() {
            return first;
        }

        public ButtonSpec getSecond() {
            return second;
        }

        /**
         * Both buttons must share one type other than NONE; TEXT with TEXT passes, while TEXT with
         * DRAWABLE throws.
         */
        void validate() {
            if (second.type != first.type) {
                throw new UnsupportedOperationException("Buttons must have the same type");
            }
            if (second.type == ButtonSpec.ButtonType.NONE) {
                throw new UnsupportedOperationException("Buttons can't have type NONE");
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof DualButtons)) {
                return false;
            }
            DualButtons rhs = (DualButtons)other;
            return second.equals(rhs.second) && first.equals(rhs.first);
        }
    }

    public static final class ButtonSpec {
        String label = "";
        ButtonType type = ButtonType.NONE;
        CharSequence text;
        Drawable icon;
        int textColor;
        long timeout;
        boolean hasTimeout;

        enum ButtonType {
            NONE,
            TEXT,
            DRAWABLE,
            DISMISS
        };

        ButtonSpec() { }

        /**
         * Zero is accepted; any non-negative timeout also forces the type to DISMISS, replacing
         * TEXT or DRAWABLE.
         */
        void setTimeout(long millis) {
            if (millis < 0) {
                throw new IllegalArgumentException("Timeout cannot be negative");
            } else {
                type = ButtonType.DISMISS;
                timeout = millis;
                hasTimeout = true;
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof ButtonSpec)) {
                return false;
            }
            ButtonSpec rhs = (ButtonSpec)other;

            boolean equals = true;
            // Reference fields compare null-safely; text uses CharSequence equality, so a String
            // and a styled CharSequence with the same characters may differ.
            equals = equals && (text == null ? rhs.text == null : text.equals(rhs.text));
            equals = equals && (label == null ? rhs.label == null : label.equals(rhs.label));
            equals = equals && (icon == null ? rhs.icon == null : icon.equals(rhs.icon));

            return equals && type == rhs.type && textColor == rhs.textColor &&
                    timeout == rhs.timeout && hasTimeout == rhs.hasTimeout;
        }
    }

    /**
     * Possible color themes of an alert.
     */
    public enum Theme {
        NONE,
        DARK,
        BRIGHT
    };
}
