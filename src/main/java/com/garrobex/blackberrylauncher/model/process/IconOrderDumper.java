/*
 * Writes the layout of the desktop, dock and folder collections to an XML file in the app's files
 * directory while a tree traversal calls the three filter methods, and can then pack that file
 * into a zip. The constructor opens the file and starts the document. accepts opens a workspace or
 * folder element or records the current page index, and acceptsRoot writes one complete element
 * for each exported shortcut or widget. acceptsChildren closes what accepts opened, so the XML
 * nests correctly only when accepts runs on entering a group and acceptsChildren on leaving it.
 * Collections of any other screen type are skipped as a whole.
 */
package com.garrobex.blackberrylauncher.model.process;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.ItemGroup;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class IconOrderDumper implements ItemFilter {
    /**
     * While true, every filter method returns true without writing anything, until acceptsChildren
     * reaches skippedItem.
     */
    private boolean skipping = false;
    /**
     * Page index of the most recent panel, written as the screen attribute; it stays -1 for
     * elements seen before any panel.
     */
    private int screenIndex = -1;
    /**
     * Set to "hotseat" for the dock and "desktop" for any other exported collection, folders
     * included; only "hotseat" adds a container attribute.
     */
    private String containerName = "";
    /**
     * Shared base name for the XML file and its zip, ending in the creation time; Locale.US keeps
     * the timestamp's digits and layout independent of the device locale.
     */
    private String dumpName = "icon-dump-" +
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());

    /* Collection whose subtree is currently being skipped */
    private ItemBase skippedItem;
    private File outputFile;
    private OutputStream outputStream;

    /* Serializer writing the XML dump */
    private final XmlSerializer serializer;

    /**
     * Throws an IOException before the serializer exists if the file cannot be opened, since
     * FileOutputStream throws FileNotFoundException.
     */
    public IconOrderDumper() throws IOException {
        Context curContext = LauncherApplication.getContext();
        File basePath = curContext.getFilesDir();
        outputFile = new File(basePath, dumpName + ".xml");
        outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        Logger.infoMessage("Storing icon order to: " + outputFile);
        serializer = Xml.newSerializer();
        serializer.setOutput(outputStream, "utf-8");
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startDocument("utf-8", null);
    }

    /**
     * Flushes the buffered stream and closes the file, so the file on disk is complete when
     * zipDump reads it back.
     */
    public void closeOutput() throws IOException {
        outputStream.close();
    }

    @Override
    public boolean accepts(ItemBase item) {
        if (skipping) {
            return true;
        }

        if (item instanceof PanelCollection) {
            /* Only export the desktop, dock and folder collections */
            PanelCollection collection = (PanelCollection)item;
            // Any screen type other than desktop, dock or folder starts a skip and remembers this
            // collection, so the skip ends when the traversal leaves it.
            skipping = (collection.getScreenType() != ContainerType.DESKTOP)
                        && (collection.getScreenType() != ContainerType.DOCK) &&
                        collection.getScreenType() != ContainerType.FOLDER;
            if (skipping) {
                skippedItem = item;
                return true;
            }

            if(collection.getScreenType() == ContainerType.DOCK) {
                containerName = "hotseat";
            }
            else {
                containerName = "desktop";
            }
        }

        /* Start of new workspace tag */
        if (item instanceof ItemGroup) {
            try {
                serializer.startTag(null, "workspace");
            } catch (IOException e) {
                // A serializer failure returns false instead of propagating the exception.
                return false;
            }
        }

        /* Each page of shortcuts need to have a corresponding screen index */
        else if (item instanceof GridPanel) {
            // A panel writes no element; its index only labels the elements that follow, up to the
            // next panel.
            screenIndex = ((GridPanel)item).getPageIndex();

        }

        /* Start of folder tag */
        else if (item instanceof FolderItem) {
            try {
                FolderItem folder = (FolderItem)item;
                serializer.startTag(null, "folder");
                serializer.attribute(null, "screen", String.valueOf(screenIndex));
                if(containerName.equals("hotseat")) {
                    serializer.attribute(null, "container", "hotseat");
                }
                serializer.attribute(null, "x", String.valueOf(folder.getCellX()));
                serializer.attribute(null, "y", String.valueOf(folder.getCellY()));
                // The title attribute is added only for a non-empty title. The folder element
                // stays open until acceptsChildren closes it, so the folder's contents are written
                // inside it.
                if (null != folder.getTitle() && folder.getTitle().length() > 0) {
                    serializer.attribute(null, "title", folder.getTitle());
                }
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    public File zipDump() throws IOException {
        // The zip goes next to the XML file with the same base name and holds one entry named
        // after the XML file.
        File zipFile = new File(outputFile.getParent(), dumpName + ".zip");
        try {
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(outputFile));

            try {
                ZipEntry entry = new ZipEntry(dumpName + ".xml");
                zipOutputStream.putNextEntry(entry);

                byte data[] = new byte[1024];
                // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
                int count = inputStream.read(data, 0, data.length);
                while (count > 0) {
                    zipOutputStream.write(data, 0, count);
                    count = inputStream.read(data, 0, data.length);
                }

                zipOutputStream.closeEntry();
            } finally {
                inputStream.close();
                zipOutputStream.close();
            }

            return zipFile;
        } catch (FileNotFoundException e) {
            // Only an unopenable file yields null; other IOExceptions from the copy propagate to
            // the caller.
            return null;  /* Just fail */
        }
    }

    @Override
    public boolean acceptsChildren(ItemBase item) {
        // This check comes before the skipping test, so the call for the skipped collection itself
        // is handled like a normal one.
        if (skippedItem == item) {
            skipping = false;
            skippedItem = null;
        }

        if (skipping) {
            return true;
        }

        /* End of workspace tag */
        if (item instanceof ItemGroup) {
            try {
            serializer.endTag(null, "workspace");
            serializer.endDocument();
            }
            catch (IOException e) {
                return false;
            }
        }

        else if (item instanceof FolderItem) {
            try {
                serializer.endTag(null, "folder");
            }
            catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean acceptsRoot(ItemBase item) {
        if (skipping) {
            return true;
        }

        /* Start of shortcut */
        if (item instanceof Shortcut) {
            Shortcut sInfo = (Shortcut) item;
            Intent intent = sInfo.getIntent();

            if (null != intent) {
                String shortcutType = intent.getStringExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE");
                // A shortcut carrying the shortcut-type extra becomes an action element keyed by
                // that extra. Otherwise only ACTION_MAIN intents become appicon elements, and any
                // other shortcut, including one with a null intent, writes nothing.
                if (null != shortcutType) {
                    try {
                        serializer.startTag(null, "action");
                        serializer.attribute(null, "screen", String.valueOf(screenIndex));

                        if(containerName.equals("hotseat")) {
                            serializer.attribute(null, "container", "hotseat");
                        }
                        serializer.attribute(null, "x", String.valueOf(sInfo.getCellX()));
                        serializer.attribute(null, "y", String.valueOf(sInfo.getCellY()));
                        serializer.attribute(null, "key", shortcutType);
                        serializer.endTag(null, "action");
                    } catch (IOException e) {
                        return false;
                    }
                } else {
                    if (intent.getAction() != null &&
                            intent.getAction().equals(Intent.ACTION_MAIN)) {
                        try {
                            serializer.startTag(null, "appicon");
                            serializer.attribute(null, "screen", String.valueOf(screenIndex));

                            if (containerName.equals("hotseat")) {
                                serializer.attribute(null, "container", "hotseat");
                            }
                            serializer.attribute(null, "x", String.valueOf(sInfo.getCellX()));
                            serializer.attribute(null, "y", String.valueOf(sInfo.getCellY()));
                            // Reads the component from the intent, so an ACTION_MAIN shortcut must
                            // name an explicit component or this call throws NullPointerException.
                            serializer.attribute(null, "packageName", intent.getComponent().getPackageName());
                            serializer.attribute(null, "className", intent.getComponent().getClassName());
                            serializer.endTag(null, "appicon");
                        } catch (IOException e) {
                            return false;
                        }
                    }
                }
            }
        }

        else if (item instanceof WidgetItem) {
            try {
                WidgetItem wInfo = (WidgetItem)item;
                serializer.startTag(null, "appwidget");
                serializer.attribute(null, "screen", String.valueOf(screenIndex));
                if(containerName.equals("hotseat")) {
                    serializer.attribute(null, "container", "hotseat");
                }
                serializer.attribute(null, "x", String.valueOf(wInfo.getCellX()));
                serializer.attribute(null, "y", String.valueOf(wInfo.getCellY()));
                // Widgets also record their spans, which give the number of cells they cover.
                serializer.attribute(null, "spanX", String.valueOf(wInfo.getSpanX()));
                serializer.attribute(null, "spanY", String.valueOf(wInfo.getSpanY()));
                serializer.attribute(null, "packageName", wInfo.getComponentName().getPackageName());
                serializer.attribute(null, "className", wInfo.getComponentName().getClassName());
                serializer.endTag(null, "appwidget");
            }
            catch (IOException e) {
                return false;
            }
        }

        return true;
    }
}
