package com.garrobex.common.database;

import com.google.b.a.a_2;
import com.google.b.a.b;
import com.google.b.a.c;
import com.google.b.a.e;
import com.google.b.a.g;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The interface containing the protobuffer class definitions used during backup.
 */
public interface BackupProtos {
    /**
     * The class used to represent a LauncherItem
     * as a protobuffer.
     */
    final class LauncherItem extends e {
        /**
         * The field numbers 1 to 29 follow declaration order. The tags in mergeFrom and the
         * numbers in a() and c() must keep to them, or stored backups decode into the wrong
         * fields.
         */
        public long itemId;
        public long containerId;
        public long createdAt;
        public String title;
        public int itemType;
        public long modifiedAt;
        public String intentUri;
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
        
        
        public LauncherItem() {
            reset();
        }

        /**
         * Every field returns to its default. mergeFrom assigns only the fields present in the
         * input, so a reused instance must be reset first or old values carry into the next item.
         */
        public LauncherItem reset() {
            itemId = 0L;
            containerId = 0L;
            createdAt = 0L;
            title = "";
            itemType = 0;
            modifiedAt = 0L;
            intentUri = "";
            iconBytes = g.h;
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
            D = -1;
            return this;
        }

        public LauncherItem mergeFrom(a_2 input) {
            for (;;) {
                // Each tag is the field number shifted left by 3, ORed with the wire type. For
                // example, 34 = (4 << 3) | 2 is field 4, title, length-delimited, and 128 = 16 <<
                // 3 is field 16, screen, as a varint.
                int tag = input.a();
                switch (tag) {
                    default:
                        // Tags not listed go to g.a; a false result ends the merge and keeps the
                        // fields read so far.
                        if (!g.a(input, tag)) {
                            return this;
                        }
                        break;
                    // A zero tag ends the merge; protobuf never uses field number 0.
                    case 0:
                        return this;
                    case 8:
                        itemId = input.c();
                        break;
                    case 16:
                        containerId = input.c();
                        break;
                    case 24:
                        createdAt = input.c();
                        break;
                    case 34:
                        title = input.f();
                        break;
                    case 40:
                        itemType = input.d();
                        break;
                    case 48:
                        modifiedAt = input.c();
                        break;
                    case 58:
                        intentUri = input.f();
                        break;
                    case 66:
                        iconBytes = input.g();
                        break;
                    case 74:
                        packageName = input.f();
                        break;
                    case 82:
                        className = input.f();
                        break;
                    case 88:
                        rowId = input.c();
                        break;
                    case 96:
                        spanX = input.d();
                        break;
                    case 104:
                        spanY = input.d();
                        break;
                    case 112:
                        cellX = input.d();
                        break;
                    case 120:
                        cellY = input.d();
                        break;
                    case 128:
                        screen = input.d();
                        break;
                    case 138:
                        shortcutLabel = input.f();
                        break;
                    case 144:
                        hidden = input.e();
                        break;
                    case 154:
                        widgetProvider = input.f();
                        break;
                    case 162:
                        widgetConfig = input.f();
                        break;
                    case 168:
                        locked = input.e();
                        break;
                    case 176:
                        pinned = input.e();
                        break;
                    case 184:
                        sortOrder = input.c();
                        break;
                    case 192:
                        rank = input.d();
                        break;
                    case 202:
                        notes = input.f();
                        break;
                    case 208:
                        visible = input.e();
                        break;
                    case 218:
                        // The local tag shadows the field, so this.tag is needed here and in a()
                        // and c().
                        this.tag = input.f();
                        break;
                    case 226:
                        category = input.f();
                        break;
                    case 232:
                        lastUsed = input.c();
                        break;
                }
            }
        }

        @Override
        public void a(b output) throws b.a_2, UnsupportedEncodingException {
            // itemId is always written, even when it is 0. Every other field is skipped at its
            // reset default, and mergeFrom leaves an absent field at that default, so the omission
            // round-trips.
            output.a(1, itemId);
            if (containerId != 0L) {
                output.a(2, containerId);
            }
            if (createdAt != 0L) {
                output.a(3, createdAt);
            }
            if (!title.equals("")) {
                output.a(4, title);
            }
            if (itemType != 0) {
                output.a(5, itemType);
            }
            if (modifiedAt != 0L) {
                output.a(6, modifiedAt);
            }
            if (!intentUri.equals("")) {
                output.a(7, intentUri);
            }
            if (!Arrays.equals(iconBytes, g.h)) {
                output.a(8, iconBytes);
            }
            if (!packageName.equals("")) {
                output.a(9, packageName);
            }
            if (!className.equals("")) {
                output.a(10, className);
            }
            if (rowId != 0L) {
                output.a(11, rowId);
            }
            if (spanX != 0) {
                output.a(12, spanX);
            }
            if (spanY != 0) {
                output.a(13, spanY);
            }
            if (cellX != 0) {
                output.a(14, cellX);
            }
            if (cellY != 0) {
                output.a(15, cellY);
            }
            if (screen != 0) {
                output.a(16, screen);
            }
            if (!shortcutLabel.equals("")) {
                output.a(17, shortcutLabel);
            }
            if (hidden) {
                output.a(18, hidden);
            }
            if (!widgetProvider.equals("")) {
                output.a(19, widgetProvider);
            }
            if (!widgetConfig.equals("")) {
                output.a(20, widgetConfig);
            }
            if (locked) {
                output.a(21, locked);
            }
            if (pinned) {
                output.a(22, pinned);
            }
            if (sortOrder != 0L) {
                output.a(23, sortOrder);
            }
            if (rank != 0) {
                output.a(24, rank);
            }
            if (!notes.equals("")) {
                output.a(25, notes);
            }
            if (visible) {
                output.a(26, visible);
            }
            if (!this.tag.equals("")) {
                output.a(27, this.tag);
            }
            if (!category.equals("")) {
                output.a(28, category);
            }
            if (lastUsed != 0L) {
                output.a(29, lastUsed);
            }
            super.a(output);
        }

        @Override
        public e b(a_2 input) {
            return mergeFrom(input);
        }

        @Override
        protected int c() {
            // This must apply the same conditions as a(), field for field, so the size counted
            // here matches what a() writes.
            int size = super.c() + b.b(1, itemId);
            if (containerId != 0L) {
                size += b.b(2, containerId);
            }
            if (createdAt != 0L) {
                size += b.b(3, createdAt);
            }
            if (!title.equals("")) {
                size += b.b(4, title);
            }
            if (itemType != 0) {
                size += b.b(5, itemType);
            }
            if (modifiedAt != 0L) {
                size += b.b(6, modifiedAt);
            }
            if (!intentUri.equals("")) {
                size += b.b(7, intentUri);
            }
            if (!Arrays.equals(iconBytes, g.h)) {
                size += b.b(8, iconBytes);
            }
            if (!packageName.equals("")) {
                size += b.b(9, packageName);
            }
            if (!className.equals("")) {
                size += b.b(10, className);
            }
            if (rowId != 0L) {
                size += b.b(11, rowId);
            }
            if (spanX != 0) {
                size += b.b(12, spanX);
            }
            if (spanY != 0) {
                size += b.b(13, spanY);
            }
            if (cellX != 0) {
                size += b.b(14, cellX);
            }
            if (cellY != 0) {
                size += b.b(15, cellY);
            }
            if (screen != 0) {
                size += b.b(16, screen);
            }
            if (!shortcutLabel.equals("")) {
                size += b.b(17, shortcutLabel);
            }
            if (hidden) {
                size += b.b(18, hidden);
            }
            if (!widgetProvider.equals("")) {
                size += b.b(19, widgetProvider);
            }
            if (!widgetConfig.equals("")) {
                size += b.b(20, widgetConfig);
            }
            if (locked) {
                size += b.b(21, locked);
            }
            if (pinned) {
                size += b.b(22, pinned);
            }
            if (sortOrder != 0L) {
                size += b.b(23, sortOrder);
            }
            if (rank != 0) {
                size += b.b(24, rank);
            }
            if (!notes.equals("")) {
                size += b.b(25, notes);
            }
            if (visible) {
                size += b.b(26, visible);
            }
            if (!this.tag.equals("")) {
                size += b.b(27, this.tag);
            }
            if (!category.equals("")) {
                size += b.b(28, category);
            }
            if (lastUsed != 0L) {
                size += b.b(29, lastUsed);
            }
            return size;
        }
    }

    /**
     * Protobuf class used for LayoutBackup.
     */
    final class PageLayout extends e {
        /**
         * The field is volatile so the double-checked lock in emptyArray() never hands out a
         * partly published array.
         */
        private volatile static PageLayout[] emptyCache;
        public int type;
        public long timestamp;
        
        public PageLayout() {
            reset();
        }
        
        public PageLayout reset() {
            // The default type is 1, not 0, and both fields are always written, so a reset
            // PageLayout still serialises type 1.
            type = 1;
            timestamp = 0L;
            D = -1;
            return this;
        }
        
        public PageLayout mergeFrom(a_2 input) {
            for (;;) {
                int tag = input.a();
                switch (tag) {
                    default:
                        if (!g.a(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;
                    case 8:
                        int value = input.d();
                        // Only 1 to 9 are accepted. Any other value is dropped and type keeps its
                        // current value, which is 1 after reset.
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
                        timestamp = input.c();
                        break;
                }
            }
        }

        @Override
        public void a(b output) throws b.a_2, UnsupportedEncodingException {
            // Both fields are written unconditionally, even at their defaults, unlike in
            // LauncherItem.
            output.a(1, type);
            output.a(2, timestamp);
            super.a(output);
        }

        @Override
        public e b(a_2 input) {
            return mergeFrom(input);
        }

        @Override
        protected int c() {
            return  super.c()
                    + b.b(1, type)
                    + b.b(2, timestamp);
        }
        
        /**
         * Every caller gets one shared zero-length array; sharing it is harmless because it has no
         * slots to change.
         */
        public static PageLayout[] emptyArray() {
            if (emptyCache == null) {
                synchronized (c.a) {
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
    final class LayoutBackup extends e {
        public PageLayout[] entries;
        public int version;
        public long savedAt;
        
        public LayoutBackup() {
            reset();
        }

        public LayoutBackup reset() {
            version = 0;
            savedAt = 0L;
            // entries starts as the shared empty array, so the first field 3 in mergeFrom appends
            // from length 0.
            entries = PageLayout.emptyArray();
            D = -1;
            return this;
        }
        
        public LayoutBackup mergeFrom(a_2 input) {
            for (;;) {
                int tag = input.a();
                switch (tag) {
                    default:
                        if (!g.a(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;
                    case 8:
                        version = input.d();
                        break;
                    case 16:
                        savedAt = input.c();
                        break;
                    case 26: {
                        // Existing entries keep the front slots, and the i new ones fill from
                        // index j. For example, 2 held and i = 3 give length 5: slots 2 and 3 are
                        // filled in the loop, and slot 4 after it without the trailing input.a()
                        // call.
                        int i = g.b(input, 26);
                        // A null entries array counts as empty here.
                        int j = entries == null ? 0 : entries.length;
                        PageLayout[] as = new PageLayout[i + j];
                        if (j != 0) {
                            System.arraycopy(entries, 0, as, 0, j);
                        }
                        while (j < as.length - 1) {
                            as[j] = new PageLayout();
                            input.a(as[j]);
                            input.a();
                            j++;
                        }
                        as[j] = new PageLayout();
                        input.a(as[j]);
                        entries = as;
                        break;
                    }
                }
            }
        }

        @Override
        public void a(b output) throws b.a_2, UnsupportedEncodingException {
            // version and savedAt are always written, and entries go out as repeated field 3 with
            // null elements skipped.
            output.a(1, version);
            output.a(2, savedAt);
            if (entries != null && entries.length > 0) {
                for (int i = 0; i < entries.length; i++) {
                    PageLayout element = entries[i];
                    if (element != null) {
                        output.a(3, element);
                    }
                }
            }
            super.a(output);
        }

        @Override
        public e b(a_2 input) {
            return mergeFrom(input);
        }

        @Override
        protected int c() {
            int size = super.c()
                + b.b(1, version)
                + b.b(2, savedAt);
            // Null elements are skipped just as a() skips them, so the counted size matches the
            // output.
            if (entries != null && entries.length > 0) {
                for (int i = 0; i < entries.length; i++) {
                    PageLayout element = entries[i];
                    if (element != null)
                        size += b.b(3, element);
                }
            }
            return size;
        }
    }
}
