package com.s1.lib.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Strings and drawables that a plug-in ships in its asset folders: strings from values files
 * (&lt;resources&gt;&lt;string name="..."&gt;text&lt;/string&gt;...), drawables by their file name
 * in those folders.
 */
public final class ResourceLoader {

    private final Context context;

    private final ArrayList<String> folders = new ArrayList<String>();

    private final ArrayList<String> valueFiles = new ArrayList<String>();

    private final HashMap<String, String> strings = new HashMap<String, String>();

    public ResourceLoader(Context context) {
        this.context = context;
    }

    /**
     * type "string" names values files in the folder.
     */
    public void addSource(String folder, String type, String[] files) {
        folders.add(folder);
        if ("string".equals(type)) {
            for (String file : files) {
                valueFiles.add(folder + "/" + file);
            }
        }
    }

    public void load() {
        ConfigManager config = ConfigManager.getInstance(context);
        for (String path : valueFiles) {
            try {
                byte[] xml = config.readAsset(path).getBytes("UTF-8");
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml)).getElementsByTagName("string");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element node = (Element) nodes.item(i);
                    strings.put(node.getAttribute("name"), node.getTextContent());
                }
            } catch (Exception e) {
                throw new RuntimeException(path + " can not be read", e);
            }
        }
    }

    /**
     * Loads the folder's values.xml.
     */
    public void load(String folder) {
        addSource(folder, "string", new String[] {"values.xml"});
        load();
    }

    /**
     * null when no values file has the name.
     */
    public String getString(String name) {
        return strings.get(name);
    }

    /**
     * null when no folder has the file.
     */
    public Drawable getDrawable(String fileName) {
        for (String folder : folders) {
            try {
                InputStream in = context.getAssets().open(folder + "/" + fileName);
                try {
                    return Drawable.createFromStream(in, fileName);
                } finally {
                    in.close();
                }
            } catch (java.io.IOException e) {
                // not in this folder
            }
        }
        return null;
    }
}
