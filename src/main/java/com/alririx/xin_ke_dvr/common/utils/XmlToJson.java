package com.alririx.xin_ke_dvr.common.utils;

import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;

/**
 * Turns a device reply such as {@code <Function><Cmd>3012</Cmd><Status>0</Status></Function>} into
 * {"Function":{"Cmd":"3012","Status":"0"}}: the root element is the one top key, child elements are
 * keys in document order, repeated siblings become one JSONArray, element text stays a String
 * (getInt reads numeric strings) and an empty element is "". Attributes are dropped. Input that is
 * not well-formed XML gives an empty JSONObject, never null.
 */
public class XmlToJson {

    public static JSONObject convertXml2Json(String xml) {
        JSONObject json = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Trimmed so that whitespace before an XML declaration does not make the parse fail.
            parser.setInput(new StringReader(xml.trim()));
            int event = parser.next();
            // Skips everything before the root element; with no element at all the result stays an
            // empty object.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Only the root element is read, and anything after it is ignored.
                json.put(name, readElement(parser));
            }
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Reads from just after a start tag to its end tag; returns a JSONObject or the trimmed text. */
    private static Object readElement(XmlPullParser parser) throws Exception {
        JSONObject children = null;
        StringBuilder text = new StringBuilder();
        // The loop ends at this element's own end tag, since the recursive call takes each nested
        // element through its end tag.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (children == null) {
                    children = new JSONObject();
                }
                String name = parser.getName();
                // accumulate turns a key's second value into a JSONArray, so one child gives an
                // object and several give an array.
                children.accumulate(name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                // When an element has children, its text is gathered but then dropped.
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A truncated reply ends up in the catch above as an empty object.
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return children != null ? children : text.toString().trim();
    }
}
