/*
 * Holds one typed custom attribute value read from XML, stored in the field that matches its type.
 * readAttributes reads the custom-attribute styleable of the parser's current element. It keeps
 * the capitalized name and the last value it reads, then puts one AttributeValue into the caller's
 * map under that name. setValue maps the type through StringBuilderHelper.ordinal to pick the
 * field that receives the value.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.util.Xml;

import java.util.HashMap;

import textutil.StringBuilderHelper;

public final class AttributeValue {
    public final int type;
    public int intValue;
    public float floatValue;
    public int colorValue;
    public boolean boolValue;
    public String stringValue;

    public AttributeValue(String name, int type, Object value) {
        this.type = type;
        setValue(value);
    }

    /**
     * Only the type is copied from source; the value comes from override, not from source's
     * fields.
     */
    public AttributeValue(AttributeValue source, Object override) {
        this.type = source.type;
        setValue(override);
    }

    /**
     * The value's class must match the branch, or a ClassCastException is thrown. A null value
     * fails on unboxing in every branch except the string one, and ordinals outside 0 to 6 store
     * nothing.
     */
    public final void setValue(Object value) {
        switch (StringBuilderHelper.ordinal(this.type)) {
            case 0:
                this.intValue = (Integer) value;
                return;
            case 1:
            case 6:
                this.floatValue = (Float) value;
                return;
            case 2:
            case 3:
                this.colorValue = (Integer) value;
                return;
            case 4:
                this.stringValue = (String) value;
                return;
            case 5:
                this.boolValue = (Boolean) value;
        }
    }

    public static void readAttributes(Context context, XmlResourceParser xmlResourceParser, HashMap<String, AttributeValue> map) {
        int attr;
        String attrName = null;
        int attrType = 0;
        Object value = null;
        TypedArray a = context.obtainStyledAttributes(Xml.asAttributeSet(xmlResourceParser), Styleables.CUSTOM_ATTRIBUTE);
        int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            attr = a.getIndex(i);
            if (attr == 0) {
                attrName = a.getString(attr);
                if (attrName != null && attrName.length() > 0) {
                    // Upper-cases the first letter, so a name such as maxValue becomes MaxValue.
                    attrName = Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1);
                }
            } else if (attr == 1) {
                attrType = 6;
                value = a.getBoolean(attr, false);
            } else if (attr != 3) {
                if (attr != 2) {
                    if (attr == 7) {
                        attrType = 7;
                        // Reads a dimension and passes it through applyDimension with unit 1
                        // (dip), which multiplies it by the display density.
                        value = TypedValue.applyDimension(1, a.getDimension(attr, 0.0f), context.getResources().getDisplayMetrics());
                    } else if (attr == 4) {
                        attrType = 7;
                        value = a.getDimension(attr, 0.0f);
                    } else if (attr == 5) {
                        attrType = 2;
                        value = a.getFloat(attr, Float.NaN);
                    } else if (attr == 6) {
                        attrType = 1;
                        value = a.getInteger(attr, -1);
                    } else if (attr == 8) {
                        attrType = 5;
                        value = a.getString(attr);
                    }
                } else {
                    attrType = 4;
                    value = a.getColor(attr, 0);
                }
            } else {
                attrType = 3;
                value = a.getColor(attr, 0);
            }
        }
        // One entry at most is written per call, after the loop, so when several value attributes
        // appear the last one read wins. Without both a name and a value, nothing is stored.
        if (!(attrName == null || value == null)) {
            map.put(attrName, new AttributeValue(attrName, attrType, value));
        }
        // Returns the TypedArray to the system; it must not be used after this.
        a.recycle();
    }
}
