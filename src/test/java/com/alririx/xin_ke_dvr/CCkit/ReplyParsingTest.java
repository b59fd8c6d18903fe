/*
 * Feeds the recorder's XML reply formats to XmlToJson and XmlPullParseUtil and checks the values
 * the screens read from them, including how malformed input and repeated elements come out.
 */
package com.alririx.xin_ke_dvr.CCkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alririx.xin_ke_dvr.CCkit.model.MediaFile;
import com.alririx.xin_ke_dvr.CCkit.model.ParseResult;
import com.alririx.xin_ke_dvr.CCkit.util.XmlPullParseUtil;
import com.alririx.xin_ke_dvr.common.utils.XmlToJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's XML replies as the screens read them: XmlToJson and XmlPullParseUtil. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {
    /**
     * A file list with three entries: two MOV files, the second with ATTR 1 and a path under an RO
     * folder, then one JPG.
     */
    private static final String LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n"
            + "<ALLFile><File>\n<NAME>20261212101500_0001.MOV</NAME>\n<FPATH>A:\\CARDV\\MOVIE\\20261212101500_0001.MOV</FPATH>\n"
            + "<SIZE>2097152</SIZE>\n<TIMECODE>1</TIMECODE>\n<TIME>2026/12/12 10:15:00</TIME>\n<ATTR>0</ATTR></File>\n</ALLFile>\n"
            + "<ALLFile><File>\n<NAME>20261212091500_0002.MOV</NAME>\n<FPATH>A:\\CARDV\\MOVIE\\RO\\20261212091500_0002.MOV</FPATH>\n"
            + "<SIZE>1048576</SIZE>\n<TIMECODE>1</TIMECODE>\n<TIME>2026/12/12 09:15:00</TIME>\n<ATTR>1</ATTR></File>\n</ALLFile>\n"
            + "<ALLFile><File>\n<NAME>20261212081500_0003.JPG</NAME>\n<FPATH>A:\\CARDV\\PHOTO\\20261212081500_0003.JPG</FPATH>\n"
            + "<SIZE>4096</SIZE>\n<TIMECODE>1</TIMECODE>\n<TIME>2026/12/12 08:15:00</TIME>\n<ATTR>0</ATTR></File>\n</ALLFile>\n</LIST>";

    @Test
    public void xmlToJsonReadsACommandReply() throws Exception {
        JSONObject json = XmlToJson.convertXml2Json("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>3024</Cmd>\n<Status>0</Status>\n<Value>1</Value>\n</Function>");
        JSONObject function = json.getJSONObject("Function");
        // Status and Value can be read as ints, which is how the settings screens test for Status
        // 0.
        assertEquals(0, function.getInt("Status"));
        assertEquals(1, function.getInt("Value"));
    }

    @Test
    public void xmlToJsonMakesRepeatedElementsArrays() throws Exception {
        // Repeated sibling elements become arrays in document order: Cmd holds 2002 then 2007, and
        // Status holds 1 then 0.
        JSONObject function = XmlToJson.convertXml2Json("<Function><Cmd>2002</Cmd><Status>1</Status><Cmd>2007</Cmd><Status>0</Status></Function>")
                .getJSONObject("Function");
        JSONArray cmd = function.getJSONArray("Cmd"), status = function.getJSONArray("Status");
        assertEquals(2007, cmd.getInt(1));
        assertEquals(1, status.getInt(0));
    }

    @Test
    public void xmlToJsonGivesAnEmptyObjectForBadInput() {
        // Bad or empty input yields an empty object rather than an exception, so it is a caller's
        // getJSONObject("Function") that throws.
        assertEquals(0, XmlToJson.convertXml2Json("<Function><Cmd>1</Cm").length());
        assertEquals(0, XmlToJson.convertXml2Json("").length());
    }

    @Test
    public void pullParserReadsACommandStatus() {
        // The pull parser keeps the status as a string, including a negative one.
        assertEquals("-256", XmlPullParseUtil.parse("<Function>\n<Cmd>9999</Cmd>\n<Status>-256</Status>\n</Function>").status);
    }

    @Test
    public void pullParserSplitsAFileListIntoVideosAndPhotos() {
        // Entries keep their list order within each group: the second video is the second MOV
        // entry, with attr kept as the string "1".
        ParseResult result = XmlPullParseUtil.parseFiles(LIST);
        assertEquals(2, result.getVideoList().size());
        assertEquals(1, result.getPhotoList().size());
        MediaFile locked = result.getVideoList().get(1);
        assertEquals("20261212091500_0002.MOV", locked.name);
        assertEquals("1", locked.attr);
        assertTrue(result.getPhotoList().get(0).name.endsWith(".JPG"));
    }
}
