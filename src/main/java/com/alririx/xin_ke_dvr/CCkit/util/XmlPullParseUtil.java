package com.alririx.xin_ke_dvr.CCkit.util;

import android.util.Xml;

import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.model.ParseResult;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Reads the device's XML replies: a command answer
 * {@code <Function><Cmd/><Status/>[<Value/>|<String/>]</Function>} gives the status, a file listing
 * {@code <LIST><ALLFile><File><NAME/><FPATH/><SIZE/><TIMECODE/><TIME/><ATTR/></File>...</LIST>} gives
 * the videos and photos in document order. Never returns null; a reply that does not parse gives
 * what was read before the fault.
 */
public class XmlPullParseUtil {

    public static ParseResult parse(String xml) {
        return read(new StringReader(xml));
    }

    /**
     * Same as parse; both give status and file lists alike.
     */
    public static ParseResult parseFiles(String xml) {
        return read(new StringReader(xml));
    }

    public static ParseResult parseFiles(File xmlFile) {
        try (Reader reader = new FileReader(xmlFile)) {
            return read(reader);
        } catch (IOException e) {
            CCLog.e("parseFiles " + xmlFile + ": " + e.getMessage());
            return new ParseResult();
        }
    }

    private static ParseResult read(Reader reader) {
        ParseResult result = new ParseResult();
        ArrayList<MediaFile> files = new ArrayList<MediaFile>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            MediaFile mf = null;
            // Only start tags matter; text and end tags are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("File")) {
                    // Each File opens a new entry, and the tags after it fill that entry.
                    files.add(mf = new MediaFile());
                } else if (tag.equals("Status") && result.status == null) {
                    result.status = parser.nextText().trim();
                } else if (mf != null) {
                    switch (tag) {
                        case "NAME":
                            mf.name = parser.nextText().trim();
                            break;
                        case "FPATH":
                            mf.fPath = parser.nextText().trim();
                            break;
                        case "SIZE":
                            // For example, 52428800 bytes gives 50.0. A non-number throws and ends
                            // the parse, keeping the earlier entries.
                            mf.size = Long.parseLong(parser.nextText().trim()) / 1048576f;
                            break;
                        case "TIME": // yyyy/MM/dd HH:mm:ss
                            String[] dateTime = parser.nextText().trim().split(" ", 2);
                            mf.date = dateTime[0];
                            // A value with no space leaves time empty.
                            mf.time = dateTime.length > 1 ? dateTime[1] : "";
                            break;
                        case "ATTR": // the read-only bit marks a locked file
                            // For example, "5" gives "1" and "4" gives "0".
                            mf.attr = (Integer.parseInt(parser.nextText().trim()) & 1) == 1 ? "1" : "0";
                            break;
                    }
                }
            }
        } catch (Exception e) {
            CCLog.e("XmlPullParseUtil: " + e);
        }
        DecimalFormat format = new DecimalFormat("0.00");
        for (MediaFile mf : files) {
            // Entries without a name or path are dropped, for example one cut short by a parse
            // fault.
            if (mf.name == null || mf.fPath == null) {
                continue;
            }
            if (mf.date == null) {
                mf.date = "";
                mf.time = "";
            }
            // A file in an RO folder is locked whatever its ATTR says.
            mf.attr = mf.fPath.contains("\\RO\\") ? "1" : mf.attr == null ? "0" : mf.attr;
            // DecimalFormat uses the default locale, so the separator may be a comma.
            mf.sizeFormat = format.format(mf.size) + " MB";
            // Same photo test as DownloadThread.
            if (mf.fPath.contains("JPG") || mf.fPath.contains("JPEG")) {
                mf.flag = 1;
                result.getPhotoList().add(mf);
            } else {
                mf.flag = 0;
                // The phone album reads a video's date from the first 14 digits of its file name.
                mf.fullName = (mf.date + mf.time).replaceAll("\\D", "") + "_" + mf.name;
                result.getVideoList().add(mf);
            }
        }
        return result;
    }
}
