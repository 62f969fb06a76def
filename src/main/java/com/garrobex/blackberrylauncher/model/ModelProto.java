/*
 * Holds protobuf nano message classes for a saved layout: LayoutMessage carries a repeated list of
 * ItemMessage, each describing one item's type, grid row and column, screen, container,
 * orientation, title, package and class names, spans and layout mode. Each message writes itself
 * with writeTo, sizes itself with computeSerializedSize and reads with mergeFrom, which loops over
 * tags until the input ends. reset() defines the defaults, and a field equal to its default is
 * left out of the output, so a missing field reads back as that default. Enum-like fields drop
 * out-of-range values when reading and keep whatever value they already held.
 */
package com.garrobex.blackberrylauncher.model;

import java.io.IOException;

public interface ModelProto {

    /**
     * Marker interface with no members.
     */
    interface ReadableMarker {}

    /**
     * Marker interface with no members.
     */
    interface WritableMarker {}

    /**
     * Item protocol class.
     */
    public final static class ItemMessage
            extends com.google.protobuf.nano.MessageNano {

        /**
         * Shared zero-length array built on first use; volatile lets the double-checked locking in
         * getEmptyItems publish the reference, so a thread that sees it non-null also sees a
         * finished array.
         */
        private static volatile ItemMessage[] emptyItems;

        /**
         * Every call after the first returns the same instance; being zero-length it cannot hold
         * entries, so sharing it never exposes one message's items to another.
         */
        public static ItemMessage[] getEmptyItems() {
            //Initialize this thing.
            if (null == emptyItems) {
                synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
                    // Checked again under the lock so that two threads racing past the outer check
                    // create only one array.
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

        public ItemMessage() {
            // Starts from the same defaults reset() sets, so a fresh message writes no fields.
            reset();
        }

        /**
         * Strings are set to empty, never null; writeTo() and computeSerializedSize() call equals on them, which throws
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
            // Spans default to 1, not 0; writeTo and computeSerializedSize compare against 1, so
            // an explicit 1 is never written.
            spanX = 1;
            spanY = 1;
            layoutMode = 0;
            // -1 marks the cached size as unknown, so the base class recomputes it from
            // computeSerializedSize before it is used.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(
                final com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            // Only fields differing from their reset() default are written; the spans are compared
            // with 1, not 0. computeSerializedSize() uses the same conditions.
            if (type != 0) {
                // Field 1 as a varint goes out with tag 8 (1 << 3 | 0), the tag mergeFrom matches;
                // a negative int32 is sign-extended and takes ten bytes.
                output.writeInt32(1, type);
            }
            if (row != 0) {
                output.writeInt32(2, row);
            }
            if (column != 0) {
                output.writeInt32(3, column);
            }
            if (screen != 0) {
                output.writeInt32(4, screen);
            }
            if (container != 0) {
                output.writeInt32(5, container);
            }
            if (orientation != 0) {
                output.writeInt32(6, orientation);
            }
            if (!title.equals("")) {
                // Strings use wire type 2, so field 7 is tagged 58 (7 << 3 | 2), followed by the
                // UTF-8 length and bytes.
                output.writeString(7, title);
            }
            if (!packageName.equals("")) {
                output.writeString(8, packageName);
            }
            if (!className.equals("")) {
                output.writeString(9, className);
            }
            if (spanX != 1) {
                output.writeInt32(10, spanX);
            }
            if (spanY != 1) {
                output.writeInt32(11, spanY);
            }
            if (layoutMode != 0) {
                output.writeInt32(12, layoutMode);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors the conditions in writeTo(); keep the two in step when a field is added or
            // changed.
            int size = super.computeSerializedSize();
            // Each term counts the tag's size as well as the value's, e.g. type 2 costs one tag
            // byte plus one varint byte.
            if (type != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, type);
            }
            if (row != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(2, row);
            }
            if (column != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, column);
            }
            if (screen != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(4, screen);
            }
            if (container != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(5, container);
            }
            if (orientation != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(6, orientation);
            }
            if (!title.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(7, title);
            }
            if (!packageName.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(8, packageName);
            }
            if (!className.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(9, className);
            }
            if (spanX != 1) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(10, spanX);
            }
            if (spanY != 1) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(11, spanY);
            }
            if (layoutMode != 0) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(12, layoutMode);
            }
            return size;
        }

        public ItemMessage mergeFrom(
                final com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // readTag returns 0 once the input is exhausted, which is what ends the loop
                // through case 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        // Returning here leaves fields absent from the input at their current
                        // values, so mergeFrom on a used message merges rather than replaces.
                        return this;
                    // Java matches the listed cases wherever default sits. Any other tag goes to
                    // parseUnknownField, and a false result stops reading with the fields read so far.
                    default: {
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        int value = input.readInt32();
                        // A value outside 0-2 is consumed and discarded, so type keeps its
                        // previous value: 0 after reset(), or whatever an earlier merge set.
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
                        // row, column and screen are taken as read, with no range check; negative
                        // values are accepted.
                        row = input.readInt32();
                        break;
                    }
                    case 24: {
                        column = input.readInt32();
                        break;
                    }
                    case 32: {
                        screen = input.readInt32();
                        break;
                    }
                    case 40: {
                        // Same filter as type but with 0-3 accepted; e.g. a 4 is dropped and
                        // container stays unchanged.
                        int value = input.readInt32();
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
                        int value = input.readInt32();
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
                        // A repeated occurrence of a field overwrites the earlier value; the last
                        // one in the input wins.
                        title = input.readString();
                        break;
                    }
                    case 66: {
                        packageName = input.readString();
                        break;
                    }
                    case 74: {
                        className = input.readString();
                        break;
                    }
                    case 80: {
                        // Spans are not range-checked; a 0 read here is kept even though reset()
                        // uses 1.
                        spanX = input.readInt32();
                        break;
                    }
                    case 88: {
                        spanY = input.readInt32();
                        break;
                    }
                    case 96: {
                        // Tag 96 is field 12 (12 << 3); only 0 and 1 are kept for layoutMode.
                        int value = input.readInt32();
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

    }

    /**
     * Represents a layout: a list of items.
     */
    public final static class LayoutMessage extends com.google.protobuf.nano.MessageNano {

        /**
         * Field 1, repeated.
         */
        public ItemMessage[] items;

        public LayoutMessage() {
            reset();
        }

        public LayoutMessage reset() {
            // Set to an empty array, never null, though items is public and may be set to null;
            // writeTo() and computeSerializedSize() check for that.
            items = ItemMessage.getEmptyItems();
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(
                final com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws IOException {
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    ItemMessage element = items[i];
                    // null entries are skipped, here and in computeSerializedSize().
                    if (element != null) {
                        // Each element is written as tag 10, a length prefix from the element's
                        // serialized size, then its own fields.
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    ItemMessage element = items[i];
                    if (element != null) {
                        // computeMessageSize counts the tag, the length varint and the element's
                        // size, matching what writeTo emits.
                        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        public LayoutMessage mergeFrom(com.google.protobuf.nano.CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unknown fields are skipped and not kept, so serializing this message
                        // again loses them.
                        if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        // Counts how many field-1 entries follow in a row, starting with the one
                        // whose tag was just read, then rewinds so they can be read in turn.
                        int arrayLength = com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        // Entries are appended to any array already present: with 2 existing and 3
                        // incoming, newArray has 5 slots and indices 2-4 are filled.
                        int i = items == null ? 0 : items.length;
                        ItemMessage[] newArray = new ItemMessage[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(items, 0, newArray, 0, i);
                        }
                        // All but the last entry are followed by a readTag that consumes the next
                        // tag 10; the last is read alone so the tag after it is left for the outer
                        // loop. For 3 incoming entries starting at i = 0, the loop reads slots 0
                        // and 1 and the lines below read slot 2.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ItemMessage();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new ItemMessage();
                        input.readMessage(newArray[i]);
                        // items is replaced only after every entry is read, so an IOException
                        // partway leaves the old array in place.
                        items = newArray;
                        break;
                    }
                }
            }
        }

    }
}
