package com.brisato.lib.controller;

import android.util.Xml;

import com.brisato.lib.ControllerDevice;
import com.brisato.lib.utils.KeyMapManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the controller key-map file:
 * <pre>
 * &lt;keymap version="3" time="1718000000000"&gt;
 *   &lt;device name="Pad" driver="4" source="16778513"&gt;&lt;key code="96" name="BUTTON_A"/&gt;...&lt;/device&gt;
 * &lt;/keymap&gt;
 * </pre>
 * time is the key map's modification time (ms) compared with the server's controllerKeyMapTime.
 */
public final class ControllerConf {
    private ControllerConf() {
    }

    /** The time attribute of the key map, 0 when the file is not a key map. */
    public static long getControllerKeyMapTime(InputStream is) {
        try {
            XmlPullParser parser = open(is);
            return parseLong(parser.getAttributeValue(null, "time"));
        } catch (Exception e) {
            GlobalLog.e("READ KEYMAP TIME FAILED: " + e);
            return 0L;
        } finally {
            close(is);
        }
    }

    /** Hands the key map's version, time and devices to the manager. */
    public static void parseXMLtoControllerKeyMap(InputStream is, KeyMapManager manager) {
        try {
            XmlPullParser parser = open(is);
            manager.setVersion((int) parseLong(parser.getAttributeValue(null, "version")));
            manager.setTime(parseLong(parser.getAttributeValue(null, "time")));
            List devices = new ArrayList();
            String name = null;
            int driver = 0;
            int source = 0;
            List<Integer> keys = new ArrayList<Integer>();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "device".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "name");
                    driver = (int) parseLong(parser.getAttributeValue(null, "driver"));
                    source = (int) parseLong(parser.getAttributeValue(null, "source"));
                    keys.clear();
                } else if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    keys.add((int) parseLong(parser.getAttributeValue(null, "code")));
                } else if (event == XmlPullParser.END_TAG && "device".equals(parser.getName())) {
                    int[] codes = new int[keys.size()];
                    for (int i = 0; i < codes.length; i++) {
                        codes[i] = keys.get(i);
                    }
                    devices.add(new ControllerDevice(name, driver, source, codes));
                }
            }
            manager.setDeviceList(devices);
        } catch (Exception e) {
            GlobalLog.e("PARSE KEYMAP FAILED: " + e);
        } finally {
            close(is);
        }
    }

    /** A parser standing on the root element "keymap". */
    private static XmlPullParser open(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "keymap");
        return parser;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static void close(InputStream is) {
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
