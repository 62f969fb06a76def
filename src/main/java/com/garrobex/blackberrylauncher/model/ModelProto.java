package com.garrobex.blackberrylauncher.model;

import java.io.UnsupportedEncodingException;

public interface ModelProto {

    interface ReadableMarker {}

    interface WritableMarker {}

    /**
     * Item protocol class.
     */
    public final static class ItemMessage
            extends com.google.b.a.e {

        /**
         * One zero-length array shared by all callers. volatile, so a thread that sees it non-null
         * also sees it fully built.
         */
        private static volatile ItemMessage[] emptyItems;

        public static ItemMessage[] getEmptyItems() {
            //Initialize this thing.
            if (null == emptyItems) {
                synchronized (com.google.b.a.c.a) {
                    // Checked again under the lock so two threads racing here create only one
                    // array.
                    if (null == emptyItems) {
                        emptyItems = new ItemMessage[0];
                    }
                }
            }

            return emptyItems;
        }

        /**
         * Field 1; only 0-2 are accepted when reading.
         */
        public int type;

        /**
         * Field 2.
         */
        public int row;

        /**
         * Field 3.
         */
        public int column;

        /**
         * Field 4.
         */
        public int screen;

        /**
         * Field 5; only 0-3 are accepted when reading.
         */
        public int container;

        /**
         * Field 6; only 0-3 are accepted when reading.
         */
        public int orientation;

        /**
         * Field 7.
         */
        public String title;

        /**
         * Field 8.
         */
        public String packageName;

        /**
         * Field 9.
         */
        public String className;

        /**
         * Field 10, defaults to 1.
         */
        public int spanX;

        /**
         * Field 11, defaults to 1.
         */
        public int spanY;

        /**
         * Field 12; only 0-1 are accepted when reading.
         */
        public int layoutMode;

        /**
         * Starts from the defaults: numbers 0, strings empty, spans 1.
         */
        public ItemMessage() {
            reset();
        }

        /**
         * Strings are set to empty, never null; a() and c() call equals on them, which throws
         * NullPointerException on null.
         */
        public ItemMessage reset() {
            type = 0;
            row = 0;
            column = 0;
            screen = 0;
            container = 0;
            orientation = 0;
            title = "";
            packageName = "";
            className = "";
            spanX = 1;
            spanY = 1;
            layoutMode = 0;
            D = -1;
            return this;
        }

        @Override
        public void a(
                final com.google.b.a.b output)
                throws com.google.b.a.b.a_2, UnsupportedEncodingException {
            // Only fields differing from their reset() default are written; the spans are compared
            // with 1, not 0. c() uses the same conditions.
            if (type != 0) {
                output.a(1, type);
            }
            if (row != 0) {
                output.a(2, row);
            }
            if (column != 0) {
                output.a(3, column);
            }
            if (screen != 0) {
                output.a(4, screen);
            }
            if (container != 0) {
                output.a(5, container);
            }
            if (orientation != 0) {
                output.a(6, orientation);
            }
            if (!title.equals("")) {
                output.a(7, title);
            }
            if (!packageName.equals("")) {
                output.a(8, packageName);
            }
            if (!className.equals("")) {
                output.a(9, className);
            }
            if (spanX != 1) {
                output.a(10, spanX);
            }
            if (spanY != 1) {
                output.a(11, spanY);
            }
            if (layoutMode != 0) {
                output.a(12, layoutMode);
            }
            super.a(output);
        }

        @Override
        protected int c() {
            // Mirrors the conditions in a(); keep the two in step when a field is added or
            // changed.
            int size = super.c();
            if (type != 0) {
                size += com.google.b.a.b.b(1, type);
            }
            if (row != 0) {
                size += com.google.b.a.b.b(2, row);
            }
            if (column != 0) {
                size += com.google.b.a.b.b(3, column);
            }
            if (screen != 0) {
                size += com.google.b.a.b.b(4, screen);
            }
            if (container != 0) {
                size += com.google.b.a.b.b(5, container);
            }
            if (orientation != 0) {
                size += com.google.b.a.b.b(6, orientation);
            }
            if (!title.equals("")) {
                size += com.google.b.a.b.b(7, title);
            }
            if (!packageName.equals("")) {
                size += com.google.b.a.b.b(8, packageName);
            }
            if (!className.equals("")) {
                size += com.google.b.a.b.b(9, className);
            }
            if (spanX != 1) {
                size += com.google.b.a.b.b(10, spanX);
            }
            if (spanY != 1) {
                size += com.google.b.a.b.b(11, spanY);
            }
            if (layoutMode != 0) {
                size += com.google.b.a.b.b(12, layoutMode);
            }
            return size;
        }

        public ItemMessage mergeFrom(
                final com.google.b.a.a_2 input) {
            while (true) {
                // Each tag is the field number times 8 plus a low code, 0 for the numbers and 2
                // for the strings here: field 2 gives 16, field 7 gives 58 = 7 * 8 + 2.
                int tag = input.a();
                switch (tag) {
                    // Tag 0 ends the read.
                    case 0:
                        return this;
                    // Java matches the listed cases wherever default sits. Any other tag goes to
                    // g.a, and a false result stops reading with the fields read so far.
                    default: {
                        if (!com.google.b.a.g.a(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        int value = input.d();
                        // A value outside 0-2 is skipped and type keeps its previous value.
                        switch (value) {
                            case 0:
                            case 1:
                            case 2: {
                                type = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 16: {
                        row = input.d();
                        break;
                    }
                    case 24: {
                        column = input.d();
                        break;
                    }
                    case 32: {
                        screen = input.d();
                        break;
                    }
                    case 40: {
                        int value = input.d();
                        // Same rule: outside 0-3 the field keeps its previous value. orientation
                        // and layoutMode follow it below.
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                container = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 48: {
                        int value = input.d();
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                orientation = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 58: {
                        title = input.f();
                        break;
                    }
                    case 66: {
                        packageName = input.f();
                        break;
                    }
                    case 74: {
                        className = input.f();
                        break;
                    }
                    case 80: {
                        spanX = input.d();
                        break;
                    }
                    case 88: {
                        spanY = input.d();
                        break;
                    }
                    case 96: {
                        int value = input.d();
                        switch (value) {
                            case 0:
                            case 1: {
                                layoutMode = value;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public com.google.b.a.e b(
                final com.google.b.a.a_2 input) {
            return mergeFrom(input);
        }

    }

    /**
     * Represents a layout: a list of items.
     */
    public final static class LayoutMessage extends com.google.b.a.e {

        /**
         * Field 1, repeated.
         */
        public ItemMessage[] items;

        public LayoutMessage() {
            reset();
        }

        public LayoutMessage reset() {
            // Set to an empty array, never null, though items is public and may be set to null;
            // a() and c() check for that.
            items = ItemMessage.getEmptyItems();
            D = -1;
            return this;
        }

        @Override
        public void a(
                final com.google.b.a.b output)
                throws com.google.b.a.b.a_2, UnsupportedEncodingException {
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    ItemMessage element = items[i];
                    // null entries are skipped, here and in c().
                    if (element != null) {
                        output.a(1, element);
                    }
                }
            }
            super.a(output);
        }

        @Override
        protected int c() {
            int size = super.c();
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    ItemMessage element = items[i];
                    if (element != null) {
                        size += com.google.b.a.b.b(1, element);
                    }
                }
            }
            return size;
        }

        @Override
        public com.google.b.a.e b(
                final com.google.b.a.a_2 input) {
            return mergeItems(input);
        }


        public LayoutMessage mergeItems(com.google.b.a.a_2 input) {
            while (true) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!com.google.b.a.g.a(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        // Grows items by the batch length and keeps earlier entries. With 2
                        // existing and a batch of 3 the new array has 5; the loop fills slots 2
                        // and 3, and the lines after it fill slot 4.
                        int arrayLength = com.google.b.a.g.b(input, 10);
                        int i = items == null ? 0 : items.length;
                        ItemMessage[] newArray = new ItemMessage[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(items, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ItemMessage();
                            input.a(newArray[i]);
                            input.a();
                        }
                        newArray[i] = new ItemMessage();
                        input.a(newArray[i]);
                        items = newArray;
                        break;
                    }
                }
            }
        }

    }
}
