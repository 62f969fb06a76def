/*
 * Protobuf nano message classes that backup data is encoded with. LauncherItem carries one
 * launcher entry's 29 fields, and LayoutBackup wraps a version, a save time and a repeated list of
 * PageLayout records. Each class runs the same cycle: the constructor calls reset() to set
 * defaults, and mergeFrom() reads tagged fields from a CodedInputByteBufferNano until tag 0 or an
 * unparseable field. writeTo() then writes the fields back by field number.
 * computeSerializedSize() mirrors writeTo() so MessageNano can size the output, and reset() sets
 * cachedSize to -1 so a stale size is not reused.
 */
package com.garrobex.common.database;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * The interface containing the protobuffer class definitions used during backup.
 */
public interface BackupProtos {
    /**
     * The class used to represent a LauncherItem
     * as a protobuffer.
     */
    final class LauncherItem extends MessageNano {
        /**
         * The field numbers 1 to 29 follow declaration order. The tags in mergeFrom and the
         * numbers in writeTo() and computeSerializedSize() must keep to them, or stored backups decode into the wrong
         * fields.
         */
        public long itemId;
        public long containerId;
        public long createdAt;
        public String title;
        public int itemType;
        public long modifiedAt;
        public String intentUri;
        /**
         * Defaults to the shared WireFormatNano.EMPTY_BYTES. writeTo() compares by content, so any
         * zero-length array counts as unset.
         */
        public byte[] iconBytes;
        public String packageName;
        public String className;
        public long rowId;
        public int spanX;
        public int spanY;
        public int cellX;
        public int cellY;
        public int screen;
        public String shortcutLabel;
        public boolean hidden;
        public String widgetProvider;
        public String widgetConfig;
        public boolean locked;
        public boolean pinned;
        public long sortOrder;
        public int rank;
        public String notes;
        public boolean visible;
        public String tag;
        public String category;
        public long lastUsed;
        
        
        /**
         * Starting from reset() leaves every string empty rather than null and iconBytes as the
         * shared empty array. writeTo() calls equals() on these fields, so it needs them non-null.
         */
        public LauncherItem() {
            reset();
        }

        /**
         * Restores the values that writeTo() treats as absent (0, 0L, false, empty string, empty
         * bytes) and returns this so calls can chain. A cachedSize of -1 marks the serialized size
         * as not yet computed.
         */
        public LauncherItem reset() {
            itemId = 0L;
            containerId = 0L;
            createdAt = 0L;
            title = "";
            itemType = 0;
            modifiedAt = 0L;
            intentUri = "";
            iconBytes = WireFormatNano.EMPTY_BYTES;
            packageName = "";
            className = "";
            rowId = 0L;
            spanX = 0;
            spanY = 0;
            cellX = 0;
            cellY = 0;
            screen = 0;
            shortcutLabel = "";
            hidden = false;
            widgetProvider = "";
            widgetConfig = "";
            locked = false;
            pinned = false;
            sortOrder = 0L;
            rank = 0;
            notes = "";
            visible = false;
            tag = "";
            category = "";
            lastUsed = 0L;
            cachedSize = -1;
            return this;
        }

        /**
         * Each tag packs the field number and wire type as (field << 3) | type. For example, 8 is
         * field 1 as a varint, and 34 is field 4 (4 << 3 = 32) plus type 2 for a length-delimited
         * string. Fields are taken in whatever order they arrive, and a field number seen twice
         * overwrites the earlier value. Fields absent from the input keep their current values, so
         * calling reset() first gives a clean decode.
         */
        public LauncherItem mergeFrom(CodedInputByteBufferNano input) throws IOException {
            for (;;) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        // Tags not listed go to parseUnknownField; a false result ends the merge and keeps the
                        // fields read so far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    // readTag() returns 0 at the end of the input, which ends the merge.
                    case 0:
                        return this;
                    case 8:
                        // Int64 fields use plain varints: small positive values take one or two
                        // bytes, while a negative value such as -1 takes ten.
                        itemId = input.readInt64();
                        break;
                    case 16:
                        containerId = input.readInt64();
                        break;
                    case 24:
                        createdAt = input.readInt64();
                        break;
                    case 34:
                        title = input.readString();
                        break;
                    case 40:
                        itemType = input.readInt32();
                        break;
                    case 48:
                        modifiedAt = input.readInt64();
                        break;
                    case 58:
                        intentUri = input.readString();
                        break;
                    case 66:
                        iconBytes = input.readBytes();
                        break;
                    case 74:
                        packageName = input.readString();
                        break;
                    case 82:
                        className = input.readString();
                        break;
                    case 88:
                        rowId = input.readInt64();
                        break;
                    case 96:
                        spanX = input.readInt32();
                        break;
                    case 104:
                        spanY = input.readInt32();
                        break;
                    case 112:
                        cellX = input.readInt32();
                        break;
                    case 120:
                        cellY = input.readInt32();
                        break;
                    // From field 16 upward the tag value reaches 128 (16 << 3), so the tag's
                    // varint takes two bytes instead of one. The wire-type bits stay the same.
                    case 128:
                        screen = input.readInt32();
                        break;
                    case 138:
                        shortcutLabel = input.readString();
                        break;
                    case 144:
                        hidden = input.readBool();
                        break;
                    case 154:
                        widgetProvider = input.readString();
                        break;
                    case 162:
                        widgetConfig = input.readString();
                        break;
                    case 168:
                        locked = input.readBool();
                        break;
                    case 176:
                        pinned = input.readBool();
                        break;
                    case 184:
                        sortOrder = input.readInt64();
                        break;
                    case 192:
                        rank = input.readInt32();
                        break;
                    case 202:
                        notes = input.readString();
                        break;
                    case 208:
                        visible = input.readBool();
                        break;
                    case 218:
                        // The local tag shadows the field, so this.tag is needed here and in writeTo()
                        // and computeSerializedSize().
                        this.tag = input.readString();
                        break;
                    case 226:
                        category = input.readString();
                        break;
                    case 232:
                        lastUsed = input.readInt64();
                        break;
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // itemId is written even when it is 0, so every encoded item carries field 1. Each
            // other field is skipped while it holds its reset() default, which keeps the output
            // short and decodes back to that same default.
            output.writeInt64(1, itemId);
            if (containerId != 0L) {
                output.writeInt64(2, containerId);
            }
            if (createdAt != 0L) {
                output.writeInt64(3, createdAt);
            }
            if (!title.equals("")) {
                output.writeString(4, title);
            }
            if (itemType != 0) {
                output.writeInt32(5, itemType);
            }
            if (modifiedAt != 0L) {
                output.writeInt64(6, modifiedAt);
            }
            if (!intentUri.equals("")) {
                output.writeString(7, intentUri);
            }
            // Arrays.equals compares contents, so a zero-length array that is not EMPTY_BYTES is
            // also left out.
            if (!Arrays.equals(iconBytes, WireFormatNano.EMPTY_BYTES)) {
                output.writeBytes(8, iconBytes);
            }
            if (!packageName.equals("")) {
                output.writeString(9, packageName);
            }
            if (!className.equals("")) {
                output.writeString(10, className);
            }
            if (rowId != 0L) {
                output.writeInt64(11, rowId);
            }
            if (spanX != 0) {
                output.writeInt32(12, spanX);
            }
            if (spanY != 0) {
                output.writeInt32(13, spanY);
            }
            if (cellX != 0) {
                output.writeInt32(14, cellX);
            }
            if (cellY != 0) {
                output.writeInt32(15, cellY);
            }
            if (screen != 0) {
                output.writeInt32(16, screen);
            }
            if (!shortcutLabel.equals("")) {
                output.writeString(17, shortcutLabel);
            }
            // Booleans are written only when true. Because false is the default, a missing field
            // 18 decodes to false.
            if (hidden) {
                output.writeBool(18, hidden);
            }
            if (!widgetProvider.equals("")) {
                output.writeString(19, widgetProvider);
            }
            if (!widgetConfig.equals("")) {
                output.writeString(20, widgetConfig);
            }
            if (locked) {
                output.writeBool(21, locked);
            }
            if (pinned) {
                output.writeBool(22, pinned);
            }
            if (sortOrder != 0L) {
                output.writeInt64(23, sortOrder);
            }
            if (rank != 0) {
                output.writeInt32(24, rank);
            }
            if (!notes.equals("")) {
                output.writeString(25, notes);
            }
            if (visible) {
                output.writeBool(26, visible);
            }
            if (!this.tag.equals("")) {
                output.writeString(27, this.tag);
            }
            if (!category.equals("")) {
                output.writeString(28, category);
            }
            if (lastUsed != 0L) {
                output.writeInt64(29, lastUsed);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // This must apply the same conditions as writeTo(), field for field, so the size counted
            // here matches what writeTo() writes.
            int size = super.computeSerializedSize() + CodedOutputByteBufferNano.computeInt64Size(1, itemId);
            if (containerId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(2, containerId);
            }
            if (createdAt != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, createdAt);
            }
            if (!title.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, title);
            }
            if (itemType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, itemType);
            }
            if (modifiedAt != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(6, modifiedAt);
            }
            if (!intentUri.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(7, intentUri);
            }
            if (!Arrays.equals(iconBytes, WireFormatNano.EMPTY_BYTES)) {
                size += CodedOutputByteBufferNano.computeBytesSize(8, iconBytes);
            }
            if (!packageName.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(9, packageName);
            }
            if (!className.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(10, className);
            }
            if (rowId != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(11, rowId);
            }
            if (spanX != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(12, spanX);
            }
            if (spanY != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(13, spanY);
            }
            if (cellX != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(14, cellX);
            }
            if (cellY != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(15, cellY);
            }
            if (screen != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(16, screen);
            }
            if (!shortcutLabel.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(17, shortcutLabel);
            }
            if (hidden) {
                size += CodedOutputByteBufferNano.computeBoolSize(18, hidden);
            }
            if (!widgetProvider.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(19, widgetProvider);
            }
            if (!widgetConfig.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(20, widgetConfig);
            }
            if (locked) {
                size += CodedOutputByteBufferNano.computeBoolSize(21, locked);
            }
            if (pinned) {
                size += CodedOutputByteBufferNano.computeBoolSize(22, pinned);
            }
            if (sortOrder != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(23, sortOrder);
            }
            if (rank != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(24, rank);
            }
            if (!notes.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(25, notes);
            }
            if (visible) {
                size += CodedOutputByteBufferNano.computeBoolSize(26, visible);
            }
            if (!this.tag.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(27, this.tag);
            }
            if (!category.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(28, category);
            }
            if (lastUsed != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(29, lastUsed);
            }
            // MessageNano.getSerializedSize() stores this result in cachedSize until the next
            // reset().
            return size;
        }
    }

    /**
     * Protobuf class used for LayoutBackup.
     */
    final class PageLayout extends MessageNano {
        /**
         * Shared zero-length array handed out by emptyArray(). It is volatile so that a thread
         * seeing it non-null also sees the finished array.
         */
        private volatile static PageLayout[] emptyCache;
        public int type;
        public long timestamp;
        
        public PageLayout() {
            reset();
        }
        
        public PageLayout reset() {
            // type defaults to 1, the lowest value mergeFrom() accepts, so a reset record always
            // holds a value in the accepted range 1 to 9.
            type = 1;
            timestamp = 0L;
            cachedSize = -1;
            return this;
        }
        
        public PageLayout mergeFrom(CodedInputByteBufferNano input) throws IOException {
            for (;;) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;
                    case 8:
                        // Only values 1 to 9 are taken; any other value is read and dropped,
                        // leaving type unchanged. For example, after reset() an input value of 12
                        // leaves type at 1, and so does 0.
                        int value = input.readInt32();
                        switch (value) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:    
                                type = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        timestamp = input.readInt64();
                        break;
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Both fields are always written, defaults included, unlike LauncherItem, so type 1
            // and timestamp 0 still appear in the output.
            output.writeInt32(1, type);
            output.writeInt64(2, timestamp);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Counts both fields unconditionally, matching writeTo().
            return  super.computeSerializedSize()
                    + CodedOutputByteBufferNano.computeInt32Size(1, type)
                    + CodedOutputByteBufferNano.computeInt64Size(2, timestamp);
        }
        
        /**
         * Uses double-checked lazy init. The unlocked null test skips the lock once the array
         * exists, and the second test inside the lock stops two threads that both saw null from
         * each creating one. Every caller then shares the same instance, which cannot be altered
         * because it has no slots.
         */
        public static PageLayout[] emptyArray() {
            if (emptyCache == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (emptyCache == null) {
                        emptyCache = new PageLayout[0];
                    }
                }
            }
            return emptyCache;
        }
    }

    /**
     * Top-level wrapper class to hold the layout backups.
     */
    final class LayoutBackup extends MessageNano {
        /**
         * Starts as the shared empty array from PageLayout.emptyArray(), not null; mergeFrom() and
         * writeTo() still check for null.
         */
        public PageLayout[] entries;
        public int version;
        public long savedAt;
        
        public LayoutBackup() {
            reset();
        }

        /**
         * Clears version and savedAt and points entries at the shared empty array, so a reset
         * wrapper holds no pages. Returning this lets reset() chain with mergeFrom().
         */
        public LayoutBackup reset() {
            version = 0;
            savedAt = 0L;
            entries = PageLayout.emptyArray();
            cachedSize = -1;
            return this;
        }
        
        public LayoutBackup mergeFrom(CodedInputByteBufferNano input) throws IOException {
            for (;;) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;
                    // Tag 8 is field 1 (version) and tag 16 is field 2 (savedAt), both varints.
                    // Tag 26 is field 3 with wire type 2, one length-delimited PageLayout.
                    case 8:
                        version = input.readInt32();
                        break;
                    case 16:
                        savedAt = input.readInt64();
                        break;
                    case 26: {
                        // Existing entries keep the front slots, and the i new ones fill from
                        // index j. For example, 2 held and i = 3 give length 5: slots 2 and 3 are
                        // filled in the loop, and slot 4 after it without the trailing input.readTag()
                        // call.
                        int i = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        // j is the number of entries already held; a null array counts as empty.
                        int j = entries == null ? 0 : entries.length;
                        PageLayout[] as = new PageLayout[i + j];
                        if (j != 0) {
                            System.arraycopy(entries, 0, as, 0, j);
                        }
                        // i counts the current record, so it is at least 1. The bound as.length -
                        // 1 leaves exactly one slot for the read after the loop.
                        while (j < as.length - 1) {
                            as[j] = new PageLayout();
                            input.readMessage(as[j]);
                            // Consumes the next tag-26 header so that readMessage() on the next
                            // pass starts at that record's length prefix.
                            input.readTag();
                            j++;
                        }
                        as[j] = new PageLayout();
                        input.readMessage(as[j]);
                        // entries is replaced only after every new record is read, so an exception
                        // from readMessage() leaves the previous array in place.
                        entries = as;
                        break;
                    }
                }
            }
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // version and savedAt are always written. Each non-null entry becomes its own field-3
            // record, so the decoder's run of tag-26 records rebuilds the array in order.
            output.writeInt32(1, version);
            output.writeInt64(2, savedAt);
            if (entries != null && entries.length > 0) {
                for (int i = 0; i < entries.length; i++) {
                    PageLayout element = entries[i];
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize()
                + CodedOutputByteBufferNano.computeInt32Size(1, version)
                + CodedOutputByteBufferNano.computeInt64Size(2, savedAt);
            // Null elements are skipped just as writeTo() skips them, so the counted size matches the
            // output.
            if (entries != null && entries.length > 0) {
                for (int i = 0; i < entries.length; i++) {
                    PageLayout element = entries[i];
                    if (element != null)
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
            return size;
        }
    }
}
