package app.common;

import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Xml;

import app.kpu.util.KpuLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a policy bundle from an XML file in Android's application-restrictions format: a root
 * element holding {@code <entry key=".." type="..">} elements, where type is "s" (string, the
 * default), "b" (boolean), "i" (integer), "B" (nested bundle of entries), "BA" (array of
 * {@code <entry type="B">} bundles), and an attribute m="n" marks a string array of n
 * {@code <value>} elements.
 */
public final class ReflectionUtils {
    private static final String TAG = "XmlUtils";

    private ReflectionUtils() {
    }

    /** Returns the bundle read, empty when the file has no root element, or null on failure. */
    public static Bundle readBundle(AtomicFile file) {
        Bundle restrictions = new Bundle();
        try (FileInputStream in = file.openRead()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, StandardCharsets.UTF_8.name());
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            if (type != XmlPullParser.START_TAG) {
                KpuLog.logError(TAG, "Unable to read restrictions file " + file.getBaseFile());
                return restrictions;
            }
            ArrayList<String> values = new ArrayList<>();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                readEntry(restrictions, values, parser);
            }
            if (parser.getDepth() != 0) {
                throw new XmlPullParserException("root element not closed");
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            KpuLog.logError(TAG, "@readBundle - exception : " + e.getMessage());
            return null;
        }
        return restrictions;
    }

    private static void readEntry(Bundle restrictions, ArrayList<String> values, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int type = parser.getEventType();
        if (type != XmlPullParser.START_TAG || !"entry".equals(parser.getName())) {
            return;
        }
        String key = parser.getAttributeValue(null, "key");
        String valueType = parser.getAttributeValue(null, "type");
        String multiple = parser.getAttributeValue(null, "m");
        if (multiple != null) {
            int count = Integer.parseInt(multiple);
            values.clear();
            while (count > 0 && (type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    values.add(parser.nextText().trim());
                    count--;
                }
            }
            restrictions.putStringArray(key, values.toArray(new String[0]));
        } else if ("B".equals(valueType)) {
            restrictions.putBundle(key, readBundleEntry(parser, values));
        } else if ("BA".equals(valueType)) {
            int outerDepth = parser.getDepth();
            ArrayList<Bundle> bundleList = new ArrayList<>();
            while (nextElementWithin(parser, outerDepth)) {
                bundleList.add(readBundleEntry(parser, values));
            }
            restrictions.putParcelableArray(key, bundleList.toArray(new Bundle[0]));
        } else {
            String value = parser.nextText().trim();
            if ("b".equals(valueType)) {
                restrictions.putBoolean(key, Boolean.parseBoolean(value));
            } else if ("i".equals(valueType)) {
                restrictions.putInt(key, Integer.parseInt(value));
            } else {
                restrictions.putString(key, value);
            }
        }
    }

    private static Bundle readBundleEntry(XmlPullParser parser, ArrayList<String> values)
            throws XmlPullParserException, IOException {
        Bundle childBundle = new Bundle();
        int outerDepth = parser.getDepth();
        while (nextElementWithin(parser, outerDepth)) {
            readEntry(childBundle, values, parser);
        }
        return childBundle;
    }

    /** Moves to the next child element of the element at outerDepth; false once it closes. */
    private static boolean nextElementWithin(XmlPullParser parser, int outerDepth)
            throws XmlPullParserException, IOException {
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT
                    || (type == XmlPullParser.END_TAG && parser.getDepth() == outerDepth)) {
                return false;
            }
            if (type == XmlPullParser.START_TAG && parser.getDepth() == outerDepth + 1) {
                return true;
            }
        }
    }
}
