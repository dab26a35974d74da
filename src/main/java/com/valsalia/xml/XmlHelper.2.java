/*
 * Maps declared XML encoding names to Java charset names, keeps small pools of XmlLoader parsers
 * and Evaluator contexts, builds a declaration with an empty root, and treats an XmlElement tree
 * as a table. selectNodes gathers column paths from the row elements into an XmlSelection. The row
 * functions then read, add, update or remove cells by walking each column's XmlPath one segment
 * per call, and only setValue creates elements that are missing. The static alias map is shared by
 * every caller, while each instance owns its pools; release drops the parser pool, after which
 * every borrow builds a new parser.
 */
package com.valsalia.xml;

import com.valsalia.codec.Base64Util;
import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Handle;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.CharsetCodec;
import com.valsalia.global.IndexMap;
import com.valsalia.global.KeyValueMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectPool;
import com.valsalia.global.ResourceResolver;
import com.valsalia.global.TextBuffer;
import com.valsalia.global.ValueCodec;
import com.valsalia.sort.ValueComparer;
import com.valsalia.util.StringUtil;
import com.valsalia.xml.eval.Evaluator;

import java.sql.SQLException;

/*
 * The rest of class XmlHelper, out of the build: the charset aliases and encoding signatures of the
 * missing XML scanner, the pool of XmlLoader parsers, evaluate, and the XML-as-table engine
 * (selectNodes, row and column selection). Nothing in the tree calls them. XmlHelper.java holds
 * the part the workbook uses; release and execute stand here as they were before parsing went to
 * the JDK's reader.
 */

public class XmlHelper {
    /**
     * Filled once by the static block below with upper-case keys; resolveAlias passes names
     * through unchanged, so whether a lower-case name matches rests on the map's own lookup.
     */
    private static KeyValueMap charsetAliases = new KeyValueMap(640, true);

    static {
        // Each put maps one declared name to the name handed on; many aliases share one target,
        // and some names map to themselves.
        charsetAliases.put("EBCDIC-CP-US", "Cp037");
        charsetAliases.put("EBCDIC-CP-CA", "Cp037");
        charsetAliases.put("EBCDIC-CP-NL", "Cp037");
        charsetAliases.put("EBCDIC-CP-WT", "Cp037");
        charsetAliases.put("EBCDIC-CP-DK", "Cp277");
        charsetAliases.put("EBCDIC-CP-NO", "Cp277");
        charsetAliases.put("EBCDIC-CP-FI", "Cp278");
        charsetAliases.put("EBCDIC-CP-SE", "Cp278");
        charsetAliases.put("EBCDIC-CP-IT", "Cp280");
        charsetAliases.put("EBCDIC-CP-ES", "Cp284");
        charsetAliases.put("EBCDIC-CP-GB", "Cp285");
        charsetAliases.put("EBCDIC-CP-FR", "Cp297");
        charsetAliases.put("EBCDIC-CP-AR1", "Cp420");
        charsetAliases.put("EBCDIC-CP-GR", "Cp423");
        charsetAliases.put("EBCDIC-CP-HE", "Cp424");
        charsetAliases.put("EBCDIC-CP-BE", "Cp500");
        charsetAliases.put("EBCDIC-CP-CH", "Cp500");
        charsetAliases.put("EBCDIC-CP-ROECE", "Cp870");
        charsetAliases.put("EBCDIC-CP-YU", "Cp870");
        charsetAliases.put("EBCDIC-CP-IS", "Cp871");
        charsetAliases.put("EBCDIC-CP-TR", "Cp905");
        charsetAliases.put("EBCDIC-CP-AR2", "Cp918");
        charsetAliases.put("UTF-16", "Unicode");
        charsetAliases.put("ISO-10646-UCS-2", "Unicode");
        charsetAliases.put("ANSI_X3.4-1986", "ASCII");
        charsetAliases.put("ASCII", "ASCII");
        charsetAliases.put("CP367", "ASCII");
        charsetAliases.put("CSASCII", "ASCII");
        charsetAliases.put("IBM-367", "ASCII");
        charsetAliases.put("IBM367", "ASCII");
        charsetAliases.put("ISO-IR-6", "ASCII");
        charsetAliases.put("ISO646-US", "ASCII");
        charsetAliases.put("ISO_646.IRV:1991", "ASCII");
        charsetAliases.put("US", "ASCII");
        charsetAliases.put("US-ASCII", "ASCII");
        charsetAliases.put("BIG5", "BIG5");
        charsetAliases.put("CSBIG5", "BIG5");
        charsetAliases.put("CP037", "Cp037");
        charsetAliases.put("CSIBM037", "Cp037");
        charsetAliases.put("IBM-37", "Cp037");
        charsetAliases.put("IBM037", "Cp037");
        charsetAliases.put("CP1026", "Cp1026");
        charsetAliases.put("CSIBM1026", "Cp1026");
        charsetAliases.put("IBM-1026", "Cp1026");
        charsetAliases.put("IBM1026", "Cp1026");
        charsetAliases.put("CP1047", "Cp1047");
        charsetAliases.put("IBM-1047", "Cp1047");
        charsetAliases.put("IBM1047", "Cp1047");
        charsetAliases.put("CCSID01140", "Cp1140");
        charsetAliases.put("CP01140", "Cp1140");
        charsetAliases.put("IBM-1140", "Cp1140");
        charsetAliases.put("IBM01140", "Cp1140");
        charsetAliases.put("CCSID01141", "Cp1141");
        charsetAliases.put("CP01141", "Cp1141");
        charsetAliases.put("IBM-1141", "Cp1141");
        charsetAliases.put("IBM01141", "Cp1141");
        charsetAliases.put("CCSID01142", "Cp1142");
        charsetAliases.put("CP01142", "Cp1142");
        charsetAliases.put("IBM-1142", "Cp1142");
        charsetAliases.put("IBM01142", "Cp1142");
        charsetAliases.put("CCSID01143", "Cp1143");
        charsetAliases.put("CP01143", "Cp1143");
        charsetAliases.put("IBM-1143", "Cp1143");
        charsetAliases.put("IBM01143", "Cp1143");
        charsetAliases.put("CCSID01144", "Cp1144");
        charsetAliases.put("CP01144", "Cp1144");
        charsetAliases.put("IBM-1144", "Cp1144");
        charsetAliases.put("IBM01144", "Cp1144");
        charsetAliases.put("CCSID01145", "Cp1145");
        charsetAliases.put("CP01145", "Cp1145");
        charsetAliases.put("IBM-1145", "Cp1145");
        charsetAliases.put("IBM01145", "Cp1145");
        charsetAliases.put("CCSID01146", "Cp1146");
        charsetAliases.put("CP01146", "Cp1146");
        charsetAliases.put("IBM-1146", "Cp1146");
        charsetAliases.put("IBM01146", "Cp1146");
        charsetAliases.put("CCSID01147", "Cp1147");
        charsetAliases.put("CP01147", "Cp1147");
        charsetAliases.put("IBM-1147", "Cp1147");
        charsetAliases.put("IBM01147", "Cp1147");
        charsetAliases.put("CCSID01148", "Cp1148");
        charsetAliases.put("CP01148", "Cp1148");
        charsetAliases.put("IBM-1148", "Cp1148");
        charsetAliases.put("IBM01148", "Cp1148");
        charsetAliases.put("CCSID01149", "Cp1149");
        charsetAliases.put("CP01149", "Cp1149");
        charsetAliases.put("IBM-1149", "Cp1149");
        charsetAliases.put("IBM01149", "Cp1149");
        charsetAliases.put("WINDOWS-1250", "Cp1250");
        charsetAliases.put("WINDOWS-1251", "Cp1251");
        charsetAliases.put("WINDOWS-1252", "Cp1252");
        charsetAliases.put("WINDOWS-1253", "Cp1253");
        charsetAliases.put("WINDOWS-1254", "Cp1254");
        charsetAliases.put("WINDOWS-1255", "Cp1255");
        charsetAliases.put("WINDOWS-1256", "Cp1256");
        charsetAliases.put("WINDOWS-1257", "Cp1257");
        charsetAliases.put("WINDOWS-1258", "Cp1258");
        charsetAliases.put("CP273", "Cp273");
        charsetAliases.put("CSIBM273", "Cp273");
        charsetAliases.put("IBM-273", "Cp273");
        charsetAliases.put("IBM273", "Cp273");
        charsetAliases.put("CP277", "Cp277");
        charsetAliases.put("CSIBM277", "Cp277");
        charsetAliases.put("IBM-277", "Cp277");
        charsetAliases.put("IBM277", "Cp277");
        charsetAliases.put("CP278", "Cp278");
        charsetAliases.put("CSIBM278", "Cp278");
        charsetAliases.put("IBM-278", "Cp278");
        charsetAliases.put("IBM278", "Cp278");
        charsetAliases.put("CP280", "Cp280");
        charsetAliases.put("CSIBM280", "Cp280");
        charsetAliases.put("IBM-280", "Cp280");
        charsetAliases.put("IBM280", "Cp280");
        charsetAliases.put("CP284", "Cp284");
        charsetAliases.put("CSIBM284", "Cp284");
        charsetAliases.put("IBM-284", "Cp284");
        charsetAliases.put("IBM284", "Cp284");
        charsetAliases.put("CP285", "Cp285");
        charsetAliases.put("CSIBM285", "Cp285");
        charsetAliases.put("IBM-285", "Cp285");
        charsetAliases.put("IBM285", "Cp285");
        charsetAliases.put("CP290", "Cp290");
        charsetAliases.put("CSIBM290", "Cp290");
        charsetAliases.put("EBCDIC-JP-KANA", "Cp290");
        charsetAliases.put("IBM-290", "Cp290");
        charsetAliases.put("IBM290", "Cp290");
        charsetAliases.put("CP297", "Cp297");
        charsetAliases.put("CSIBM297", "Cp297");
        charsetAliases.put("IBM-297", "Cp297");
        charsetAliases.put("IBM297", "Cp297");
        charsetAliases.put("CP420", "Cp420");
        charsetAliases.put("CSIBM420", "Cp420");
        charsetAliases.put("IBM-420", "Cp420");
        charsetAliases.put("IBM420", "Cp420");
        charsetAliases.put("CP424", "Cp424");
        charsetAliases.put("CSIBM424", "Cp424");
        charsetAliases.put("IBM-424", "Cp424");
        charsetAliases.put("IBM424", "Cp424");
        charsetAliases.put("437", "Cp437");
        charsetAliases.put("CP437", "Cp437");
        charsetAliases.put("CSPC8CODEPAGE437", "Cp437");
        charsetAliases.put("IBM-437", "Cp437");
        charsetAliases.put("IBM437", "Cp437");
        charsetAliases.put("CP500", "Cp500");
        charsetAliases.put("CSIBM500", "Cp500");
        charsetAliases.put("IBM-500", "Cp500");
        charsetAliases.put("IBM500", "Cp500");
        charsetAliases.put("CP775", "Cp775");
        charsetAliases.put("CSPC775BALTIC", "Cp775");
        charsetAliases.put("IBM-775", "Cp775");
        charsetAliases.put("IBM775", "Cp775");
        charsetAliases.put("850", "Cp850");
        charsetAliases.put("CP850", "Cp850");
        charsetAliases.put("CSPC850MULTILINGUAL", "Cp850");
        charsetAliases.put("IBM-850", "Cp850");
        charsetAliases.put("IBM850", "Cp850");
        charsetAliases.put("852", "Cp852");
        charsetAliases.put("CP852", "Cp852");
        charsetAliases.put("CSPCP852", "Cp852");
        charsetAliases.put("IBM-852", "Cp852");
        charsetAliases.put("IBM852", "Cp852");
        charsetAliases.put("855", "Cp855");
        charsetAliases.put("CP855", "Cp855");
        charsetAliases.put("CSIBM855", "Cp855");
        charsetAliases.put("IBM-855", "Cp855");
        charsetAliases.put("IBM855", "Cp855");
        charsetAliases.put("857", "Cp857");
        charsetAliases.put("CP857", "Cp857");
        charsetAliases.put("CSIBM857", "Cp857");
        charsetAliases.put("IBM-857", "Cp857");
        charsetAliases.put("IBM857", "Cp857");
        charsetAliases.put("CCSID00858", "Cp858");
        charsetAliases.put("CP00858", "Cp858");
        charsetAliases.put("IBM-858", "Cp858");
        charsetAliases.put("IBM00858", "Cp858");
        charsetAliases.put("860", "Cp860");
        charsetAliases.put("CP860", "Cp860");
        charsetAliases.put("CSIBM860", "Cp860");
        charsetAliases.put("IBM-860", "Cp860");
        charsetAliases.put("IBM860", "Cp860");
        charsetAliases.put("861", "Cp861");
        charsetAliases.put("CP-IS", "Cp861");
        charsetAliases.put("CP861", "Cp861");
        charsetAliases.put("CSIBM861", "Cp861");
        charsetAliases.put("IBM-861", "Cp861");
        charsetAliases.put("IBM861", "Cp861");
        charsetAliases.put("862", "Cp862");
        charsetAliases.put("CP862", "Cp862");
        charsetAliases.put("CSPC862LATINHEBREW", "Cp862");
        charsetAliases.put("IBM-862", "Cp862");
        charsetAliases.put("IBM862", "Cp862");
        charsetAliases.put("863", "Cp863");
        charsetAliases.put("CP863", "Cp863");
        charsetAliases.put("CSIBM863", "Cp863");
        charsetAliases.put("IBM-863", "Cp863");
        charsetAliases.put("IBM863", "Cp863");
        charsetAliases.put("CP864", "Cp864");
        charsetAliases.put("CSIBM864", "Cp864");
        charsetAliases.put("IBM-864", "Cp864");
        charsetAliases.put("IBM864", "Cp864");
        charsetAliases.put("865", "Cp865");
        charsetAliases.put("CP865", "Cp865");
        charsetAliases.put("CSIBM865", "Cp865");
        charsetAliases.put("IBM-865", "Cp865");
        charsetAliases.put("IBM865", "Cp865");
        charsetAliases.put("866", "Cp866");
        charsetAliases.put("CP866", "Cp866");
        charsetAliases.put("CSIBM866", "Cp866");
        charsetAliases.put("IBM-866", "Cp866");
        charsetAliases.put("IBM866", "Cp866");
        charsetAliases.put("CP-AR", "Cp868");
        charsetAliases.put("CP868", "Cp868");
        charsetAliases.put("CSIBM868", "Cp868");
        charsetAliases.put("IBM-868", "Cp868");
        charsetAliases.put("IBM868", "Cp868");
        charsetAliases.put("CP-GR", "Cp869");
        charsetAliases.put("CP869", "Cp869");
        charsetAliases.put("CSIBM869", "Cp869");
        charsetAliases.put("IBM-869", "Cp869");
        charsetAliases.put("IBM869", "Cp869");
        charsetAliases.put("CP870", "Cp870");
        charsetAliases.put("CSIBM870", "Cp870");
        charsetAliases.put("IBM-870", "Cp870");
        charsetAliases.put("IBM870", "Cp870");
        charsetAliases.put("CP871", "Cp871");
        charsetAliases.put("CSIBM871", "Cp871");
        charsetAliases.put("IBM-871", "Cp871");
        charsetAliases.put("IBM871", "Cp871");
        charsetAliases.put("CP918", "Cp918");
        charsetAliases.put("CSIBM918", "Cp918");
        charsetAliases.put("IBM-918", "Cp918");
        charsetAliases.put("IBM918", "Cp918");
        charsetAliases.put("CCSID00924", "Cp924");
        charsetAliases.put("CP00924", "Cp924");
        charsetAliases.put("EBCDIC-LATIN9--EURO", "Cp924");
        charsetAliases.put("IBM-924", "Cp924");
        charsetAliases.put("IBM00924", "Cp924");
        charsetAliases.put("CSEUCPKDFMTJAPANESE", "EUCJIS");
        charsetAliases.put("EUC-JP", "EUCJIS");
        charsetAliases.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE", "EUCJIS");
        charsetAliases.put("GB18030", "GB18030");
        charsetAliases.put("CSGB2312", "GB2312");
        charsetAliases.put("GB2312", "GB2312");
        charsetAliases.put("ISO-2022-CN", "ISO2022CN");
        charsetAliases.put("CSISO2022KR", "ISO2022KR");
        charsetAliases.put("ISO-2022-KR", "ISO2022KR");
        charsetAliases.put("CP819", "ISO8859_1");
        charsetAliases.put("CSISOLATIN1", "ISO8859_1");
        charsetAliases.put("IBM-819", "ISO8859_1");
        charsetAliases.put("IBM819", "ISO8859_1");
        charsetAliases.put("ISO-8859-1", "ISO8859_1");
        charsetAliases.put("ISO-IR-100", "ISO8859_1");
        charsetAliases.put("ISO_8859-1", "ISO8859_1");
        charsetAliases.put("L1", "ISO8859_1");
        charsetAliases.put("LATIN1", "ISO8859_1");
        charsetAliases.put("CSISOLATIN2", "ISO8859_2");
        charsetAliases.put("ISO-8859-2", "ISO8859_2");
        charsetAliases.put("ISO-IR-101", "ISO8859_2");
        charsetAliases.put("ISO_8859-2", "ISO8859_2");
        charsetAliases.put("L2", "ISO8859_2");
        charsetAliases.put("LATIN2", "ISO8859_2");
        charsetAliases.put("CSISOLATIN3", "ISO8859_3");
        charsetAliases.put("ISO-8859-3", "ISO8859_3");
        charsetAliases.put("ISO-IR-109", "ISO8859_3");
        charsetAliases.put("ISO_8859-3", "ISO8859_3");
        charsetAliases.put("L3", "ISO8859_3");
        charsetAliases.put("LATIN3", "ISO8859_3");
        charsetAliases.put("CSISOLATIN4", "ISO8859_4");
        charsetAliases.put("ISO-8859-4", "ISO8859_4");
        charsetAliases.put("ISO-IR-110", "ISO8859_4");
        charsetAliases.put("ISO_8859-4", "ISO8859_4");
        charsetAliases.put("L4", "ISO8859_4");
        charsetAliases.put("LATIN4", "ISO8859_4");
        charsetAliases.put("CSISOLATINCYRILLIC", "ISO8859_5");
        charsetAliases.put("CYRILLIC", "ISO8859_5");
        charsetAliases.put("ISO-8859-5", "ISO8859_5");
        charsetAliases.put("ISO-IR-144", "ISO8859_5");
        charsetAliases.put("ISO_8859-5", "ISO8859_5");
        charsetAliases.put("ARABIC", "ISO8859_6");
        charsetAliases.put("ASMO-708", "ISO8859_6");
        charsetAliases.put("CSISOLATINARABIC", "ISO8859_6");
        charsetAliases.put("ECMA-114", "ISO8859_6");
        charsetAliases.put("ISO-8859-6", "ISO8859_6");
        charsetAliases.put("ISO-IR-127", "ISO8859_6");
        charsetAliases.put("ISO_8859-6", "ISO8859_6");
        charsetAliases.put("CSISOLATINGREEK", "ISO8859_7");
        charsetAliases.put("ECMA-118", "ISO8859_7");
        charsetAliases.put("ELOT_928", "ISO8859_7");
        charsetAliases.put("GREEK", "ISO8859_7");
        charsetAliases.put("GREEK8", "ISO8859_7");
        charsetAliases.put("ISO-8859-7", "ISO8859_7");
        charsetAliases.put("ISO-IR-126", "ISO8859_7");
        charsetAliases.put("ISO_8859-7", "ISO8859_7");
        charsetAliases.put("CSISOLATINHEBREW", "ISO8859_8");
        charsetAliases.put("HEBREW", "ISO8859_8");
        charsetAliases.put("ISO-8859-8", "ISO8859_8");
        charsetAliases.put("ISO-8859-8-I", "ISO8859_8");
        charsetAliases.put("ISO-IR-138", "ISO8859_8");
        charsetAliases.put("ISO_8859-8", "ISO8859_8");
        charsetAliases.put("CSISOLATIN5", "ISO8859_9");
        charsetAliases.put("ISO-8859-9", "ISO8859_9");
        charsetAliases.put("ISO-IR-148", "ISO8859_9");
        charsetAliases.put("ISO_8859-9", "ISO8859_9");
        charsetAliases.put("L5", "ISO8859_9");
        charsetAliases.put("LATIN5", "ISO8859_9");
        charsetAliases.put("CSISO2022JP", "JIS");
        charsetAliases.put("ISO-2022-JP", "JIS");
        charsetAliases.put("CSISO13JISC6220JP", "JIS0201");
        charsetAliases.put("X0201", "JIS0201");
        charsetAliases.put("CSISO87JISX0208", "JIS0208");
        charsetAliases.put("ISO-IR-87", "JIS0208");
        charsetAliases.put("X0208", "JIS0208");
        charsetAliases.put("X0208DBIJIS_X0208-1983", "JIS0208");
        charsetAliases.put("CSISO159JISX02121990", "JIS0212");
        charsetAliases.put("ISO-IR-159", "JIS0212");
        charsetAliases.put("X0212", "JIS0212");
        charsetAliases.put("CSKOI8R", "KOI8_R");
        charsetAliases.put("KOI8-R", "KOI8_R");
        charsetAliases.put("EUC-KR", "KSC5601");
        charsetAliases.put("CSWINDOWS31J", "MS932");
        charsetAliases.put("WINDOWS-31J", "MS932");
        charsetAliases.put("CSSHIFTJIS", "SJIS");
        charsetAliases.put("MS_KANJI", "SJIS");
        charsetAliases.put("SHIFT_JIS", "SJIS");
        charsetAliases.put("TIS-620", "TIS620");
        charsetAliases.put("UTF-16BE", "UTF-16BE");
        charsetAliases.put("UTF-16LE", "UTF-16LE");
        charsetAliases.put("UTF-8", "UTF8");
    }

    /**
     * Returns null for null and the name itself when no alias is stored. For example, "UTF-8"
     * gives "UTF8", "KOI8-R" gives "KOI8_R", and an unlisted "X-CUSTOM" comes back as "X-CUSTOM",
     * so callers must cope with names Java may not know.
     */
    public static String resolveAlias(String encoding) {
        if (encoding == null) {
            return null;
        }

        String alias = (String) charsetAliases.get(encoding);
        if (alias != null) {
            return alias;
        }
        return encoding;
    }

    // Leading bytes of a document, paired by index with the encoding names below
    protected static final byte[][] encodingSignatures = {{0x00, 0x00, 0x00, 0x3C}, {0x3C, 0x00, 0x00, 0x00},
            {0x00, 0x00, 0x3C, 0x00}, {0x00, 0x3C, 0x00, 0x00}, {0x00, 0x3C, 0x00, 0x3F}, {0x3C, 0x00, 0x3F, 0x00},
            {0x3C, 0x3F, 0x78, 0x6D}, {0x4C, 0x6F, (byte) 0xA7, (byte) 0x94}};

    /**
     * Must keep the same length and order as encodingSignatures, since entry i names signature i;
     * adding a signature means adding its name at the same position, and several signatures share
     * one name.
     */
    protected static final String[] encodingNames = {"ISO-10646-UCS-4", "ISO-10646-UCS-4", "ISO-10646-UCS-4",
            "ISO-10646-UCS-4", "UTF-16BE", "UTF-16LE", "UTF-8", "Cp037"};

    /**
     * A null parserPool marks the helper as released; contextPool is never set to null.
     */
    private ObjectPool parserPool = new ObjectPool();
    private ObjectPool contextPool = new ObjectPool();

    protected boolean isReleased() {
        return parserPool == null;
    }

    /**
     * Clearing and then nulling the pool makes later recycleParser calls drop parsers and makes
     * borrowParser build a new XmlLoader every time; settings is also set to null, so those new
     * loaders receive null settings.
     */
    public synchronized void release() {
        if (parserPool != null) {
            parserPool.clear();
            parserPool = null;
        }
        resolver = null;
        settings = null;
    }

    protected void recycleParser(XmlLoader parser) {
        // The field is read once into a local, so a release that nulls it between the check and
        // the push cannot cause a NullPointerException; the lock is on the pool object, not on the
        // helper.
        ObjectPool pool = parserPool;
        if (pool != null) {
            synchronized (pool) {
                // At most 30 parsers are kept, and any parser offered beyond that is simply
                // dropped.
                if (pool.size() < 30) {
                    pool.push(parser);
                }
            }
        }
    }

    private XmlLoader borrowParser() {
        // The same single read of the field as in recycleParser; the most recently recycled parser
        // is reused first.
        ObjectPool pool = parserPool;
        if (pool != null) {
            synchronized (pool) {
                if (pool.size() > 0) {
                    return (XmlLoader) pool.pop();
                }
            }
        }
        // Reached when the pool is empty or released; the new loader is tied to this helper and
        // its current settings.
        return new XmlLoader(this, settings);
    }

    /**
     * Whether the parser came from the pool or was built new, it parses the handle's content and
     * the document it built is returned.
     */
    public XmlPart execute(ConnectionInfo ci, Handle handle, boolean parallel) throws XmlException {
        XmlLoader parser = borrowParser();
        parser.parseDocument(ci, handle, parallel);
        return parser.document;
    }

    public static XmlPart executeWith(ConnectionInfo ci, Handle handle, boolean parallel, BufferConfig settings)
            throws XmlException {
        // Uses no pool and no owning helper, only the settings given, so a new loader is built on
        // every call.
        XmlLoader parser = new XmlLoader(null, settings);
        parser.parseDocument(ci, handle, parallel);
        return parser.document;
    }

    protected void recycleContext(Evaluator context) {
        // The context pool has its own lock and the same cap of 30.
        synchronized (contextPool) {
            if (contextPool.size() < 30) {
                contextPool.push(context);
            }
        }
    }

    private Evaluator borrowContext() {
        // Pops the most recently recycled context, or builds a new Evaluator when none is pooled.
        synchronized (contextPool) {
            if (contextPool.size() > 0) {
                return (Evaluator) contextPool.pop();
            }
        }
        return new Evaluator();
    }

    /**
     * Each call takes a context from the pool, or a new one when the pool is empty, and returns
     * what its evaluate returns.
     */
    public Object evaluate(String expression) throws XmlException {
        return borrowContext().evaluate(expression);
    }

    protected static XmlEntity newEntity(XmlSource session, String publicId, String systemId, String encoding,
            BufferConfig settings) throws XmlException {
        // Any SQLException inside the try, from resolving the system identifier or from building
        // the XmlEntity, becomes an XmlException with severity 2, code "3", a message naming the
        // identifier, and the original as cause.
        try {
            ConnectionInfo ci = session.session.getContext().resolve(systemId);
            return new XmlEntity(publicId, systemId, encoding, ci, settings);
        } catch (SQLException e) {
            throw new XmlException(2, "3",
                    new StringBuffer().append("Invalid system identifier: ").append(systemId).toString(), e);
        }
    }

    /**
     * Produces the bytes of a declaration followed by an empty root element; settings must not be
     * null, since its fields are read at once. Example: rootName "r", no properties and no
     * encoding give <?xml version="1.0"?><r/> encoded as ISO8859_1. rootName and the encoding name
     * are appended as given.
     */
    public static byte[] buildDeclaration(String rootName, BufferConfig settings) throws SQLException {
        TextBuffer buffer = new TextBuffer();
        // version starts at 10 and becomes 11 only when the property versionNumber is exactly
        // "1.1"; the switch turns 10 into "1.0" and 11 into "1.1".
        int version = 1 * 10;
        buffer.append("<?xml version=\"");
        if (settings.properties != null && "1.1".equals(settings.properties.getProperty("versionNumber"))) {
            version += 1;
        }
        switch (version) {
        default:
            break;
        case 10:
            buffer.append("1.0");
            break;
        case 11:
            buffer.append("1.1");
            break;
        }
        buffer.append("\"");
        // The encoding is named in the declaration only when set, and the same name is then used
        // to encode the returned bytes.
        String encoding = settings.encoding;
        if (encoding != null) {
            buffer.append(" encoding=\"");
            buffer.append(encoding);
            buffer.append("\"");
        }
        buffer.append("?>");
        buffer.append("<");
        buffer.append(rootName);
        buffer.append("/>");
        // With no encoding declared, the bytes are encoded as ISO8859_1.
        if (encoding == null) {
            encoding = "ISO8859_1";
        }
        return ValueCodec.encode(buffer, encoding);
    }

    /**
     * A String or XmlText target is compared with the node's name and an XmlMatcher decides for
     * itself; any other target, null included, matches only when it is the same object as the
     * node.
     */
    public static boolean matchesNode(XmlElement node, Object target, boolean ignoreCase) {
        if (target instanceof String) {
            return matchesString(node.getName(), (String) target, ignoreCase);
        } else if (target instanceof XmlText) {
            return matchesString(node.getName(), ((XmlText) target).getText(), ignoreCase);
        } else if (target instanceof XmlMatcher) {
            return ((XmlMatcher) target).matches(node, ignoreCase);
        }
        return node == target;
    }

    /**
     * Same dispatch as matchesNode, applied to an attribute's name.
     */
    public static boolean matchesAttribute(XmlAttr attr, Object target, boolean ignoreCase) {
        if (target instanceof String) {
            return matchesString(attr.getName(), (String) target, ignoreCase);
        } else if (target instanceof XmlText) {
            return matchesString(attr.getName(), ((XmlText) target).getText(), ignoreCase);
        } else if (target instanceof XmlMatcher) {
            return ((XmlMatcher) target).matches(attr, ignoreCase);
        }
        return attr == target;
    }

    /**
     * On a name match this returns the node's value; on a mismatch, and for a target of any other
     * type, it returns the target itself, so a caller gets the target back rather than null.
     * Example: node "a" with target "b" returns "b".
     */
    public static Object resolveValue(XmlElement node, Object target, boolean ignoreCase) {
        if (target instanceof String) {
            if (matchesString(node.getName(), (String) target, ignoreCase)) {
                return node.getValue();
            }
        } else if (target instanceof XmlText) {
            if (matchesString(node.getName(), ((XmlText) target).getText(), ignoreCase)) {
                return node.getValue();
            }
        } else if (target instanceof XmlMatcher) {
            return ((XmlMatcher) target).resolve(node, ignoreCase);
        }
        return target;
    }

    /**
     * Same as resolveValue, but yields attr.value on a name match.
     */
    public static Object resolveAttributeValue(XmlAttr attr, Object target, boolean ignoreCase) {
        if (target instanceof String) {
            if (matchesString(attr.getName(), (String) target, ignoreCase)) {
                return attr.value;
            }
        } else if (target instanceof XmlText) {
            if (matchesString(attr.getName(), ((XmlText) target).getText(), ignoreCase)) {
                return attr.value;
            }
        } else if (target instanceof XmlMatcher) {
            return ((XmlMatcher) target).resolve(attr, ignoreCase);
        }
        return target;
    }

    /**
     * Pairs of operator codes, 51 with 61 up to 56 with 66, each collapse to one comparison type
     * for ValueComparer; any other code is returned unchanged.
     */
    private static int mapComparisonType(int type) {
        switch (type) {
        case 51:
        case 61:
            type = 37;
            break;
        case 52:
        case 62:
            type = 36;
            break;
        case 53:
        case 63:
            type = 33;
            break;
        case 54:
        case 64:
            type = 35;
            break;
        case 55:
        case 65:
            type = 32;
            break;
        case 56:
        case 66:
            type = 34;
            break;
        }
        return type;
    }

    /**
     * Only the twelve codes listed reach the comparison; every other operator returns null.
     */
    public static Object calculate(int operator, Object o1, Object o2, boolean tolerateErrors) {
        switch (operator) {
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
            try {
                if (o2 instanceof Number) {
                }
                return ValueComparer.compare(mapComparisonType(operator), o1, o2, 8, null);
            } catch (SQLException e) {
                // A comparison that throws counts as a failed match and gives Boolean.FALSE
                // instead of an exception.
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * A String or XmlText is an attribute reference when its text starts with '@'; XmlRef and
     * XmlSpecialValue answer for themselves, and anything else, null included, is not one.
     */
    public static boolean isAttributeRef(Object value) {
        if (value instanceof String) {
            return isAttributeName((String) value);
        } else if (value instanceof XmlText) {
            return isAttributeName(((XmlText) value).getText());
        } else if (value instanceof XmlRef) {
            return ((XmlRef) value).isAttribute();
        } else if (value instanceof XmlSpecialValue) {
            return ((XmlSpecialValue) value).isRef();
        }
        return false;
    }

    public static boolean isAttributeName(String name) {
        // An empty name throws StringIndexOutOfBoundsException here, since charAt(0) has no
        // character to read.
        return name.charAt(0) == '@';
    }

    /**
     * A String or XmlText is returned directly, while an XmlRef is replaced by its target and then
     * treated like any other value. For an XmlSpecialValue, kinds 31 and 32 are replaced by their
     * content, and kind 76, alone or as that content, is unwrapped only when unwrap is true.
     * Whatever remains is turned into text with toString, so null content throws
     * NullPointerException.
     */
    public static String toStringValue(Object value, boolean unwrap) {
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof XmlText) {
            return ((XmlText) value).getText();
        } else if (value instanceof XmlRef) {
            value = ((XmlRef) value).getTarget();
        }
        if (value instanceof XmlSpecialValue) {
            XmlSpecialValue w = (XmlSpecialValue) value;
            switch (w.kind) {
            case 31:
            case 32:
                value = w.content;
                if (value instanceof XmlSpecialValue) {
                    XmlSpecialValue b = (XmlSpecialValue) value;
                    if (b.kind == 76 && unwrap) {
                        value = b.content;
                    }
                }
                break;
            case 76:
                if (!unwrap) {
                    break;
                }
                value = w.content;
                break;
            }
        }
        return value.toString();
    }

    /**
     * Builds the column paths for a table view of base and decides which element name marks a row.
     * Paths declared in base's content stop the scan of row elements; otherwise the first limit
     * row elements are scanned, and base itself is scanned when it has no children.
     */
    public static XmlSelection selectNodes(XmlPart document, XmlElement base, String rootName, int limit,
            boolean ignoreCase) {
        if (limit <= 0) {
            // A negative limit means one row, and zero means no limit; for example, -5 gives 1 and
            // 0 gives Integer.MAX_VALUE.
            limit = limit == 0 ? Integer.MAX_VALUE : 1;
        }
        ObjectArrayList paths = new ObjectArrayList();
        // Maps each path key to its position in paths, so that a path already found is not added
        // twice.
        IndexMap pathsIndex = new IndexMap(32, ignoreCase);
        boolean scanChildElements = true;
        // The content is read as either one XmlAttr or an ObjectList of them.
        Object temp = base.getContent();
        if (temp != null) {
            String[] name = null;
            if (temp instanceof ObjectList) {
                ObjectList list = (ObjectList) temp;
                for (int i = 0; i < list.size(); i++) {
                    XmlAttr attr = (XmlAttr) list.get(i);
                    // Only a value with a comma after its first character can declare a path, and
                    // it must split into exactly three integers. For example, "1,2,3" gives kind
                    // 1, mode 2 and level 3; "1,2" and ",1,2" are skipped, and "a,2,3" throws
                    // NumberFormatException, which drops the path.
                    if (attr.value.indexOf(',') > 0) {
                        String[] props = StringUtil.split(attr.value, ',');
                        if (props.length == 3) {
                            XmlPath path = XmlPath.create(name, attr.getName(), i);
                            try {
                                path.kind = Integer.parseInt(props[0]);
                                path.mode = Integer.parseInt(props[1]);
                                path.level = Integer.parseInt(props[2]);
                                // The key is stored before the add, so it records the path's
                                // position in the list; a path whose parse failed never reaches
                                // this line.
                                pathsIndex.put(path.key(), paths.size());
                                paths.add(path);
                                // One declared path is enough to turn off scanning of child
                                // elements for every later step.
                                scanChildElements = false;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } else {
                // A single XmlAttr is handled like a one-entry list, at position 0.
                XmlAttr attr = (XmlAttr) temp;
                if (attr.value.indexOf(',') > 0) {
                    String[] props = StringUtil.split(attr.value, ',');
                    if (props.length == 3) {
                        XmlPath path = XmlPath.create(name, attr.getName(), 0);
                        try {
                            path.kind = Integer.parseInt(props[0]);
                            path.mode = Integer.parseInt(props[1]);
                            path.level = Integer.parseInt(props[2]);
                            pathsIndex.put(path.key(), paths.size());
                            paths.add(path);
                            scanChildElements = false;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        if (rootName == null) {
            // Children are taken as rows when base is the document root, or when base has no
            // attributes and either no content or an element as its first child.
            if (document.root == base || (base.getAttributes() == null
                    && (temp == null || base.getChildAt(0) instanceof XmlElement))) {
                int m = 0;
                int collected = 0;
                // The loop stops after limit rows or at the first null child; the loop counter
                // also counts texts and elements with other names.
                for (; collected < limit && (temp = base.getChildAt(m)) != null; m++) {
                    if (temp instanceof XmlElement) {
                        XmlElement c = (XmlElement) temp;
                        if (rootName == null) {
                            // The first child element fixes the row name, and later elements with
                            // any other name are skipped.
                            rootName = c.getName();
                        } else if (!matchesString(c.getName(), rootName, ignoreCase)) {
                            continue;
                        }
                        if (scanChildElements) {
                            collectPaths(paths, pathsIndex, null, c, limit);
                            collected++;
                        } else {
                            // With declared paths, the first matching row ends the loop without
                            // being scanned.
                            collected = limit;
                        }
                    }
                }
                // Any child visited returns here, even when no element matched, so the selection
                // may come back with no paths.
                if (m > 0) {
                    return new XmlSelection(rootName, paths, ignoreCase);
                }
            }
            // When base has no children, or fails the test above, base itself is the one row and
            // its name is the row name.
            rootName = base.getName();
        } else if (!matchesString(base.getName(), rootName, ignoreCase)) {
            int m = 0;
            int collected = 0;
            for (; collected < limit && (temp = base.getChildAt(m)) != null; m++) {
                if (temp instanceof XmlElement) {
                    XmlElement c = (XmlElement) temp;
                    if (matchesString(c.getName(), rootName, ignoreCase)) {
                        if (scanChildElements) {
                            collectPaths(paths, pathsIndex, null, c, limit);
                            collected++;
                        } else {
                            collected = limit;
                        }
                    }
                }
            }
            if (m > 0) {
                return new XmlSelection(rootName, paths, ignoreCase);
            }
            rootName = base.getName();
        }
        // base is scanned as the single row only when no paths were declared in its content.
        if (scanChildElements) {
            collectPaths(paths, pathsIndex, null, base, limit);
        }
        return new XmlSelection(rootName, paths, ignoreCase);
    }

    /**
     * The first occurrence of a key wins, so the position recorded is the one where that path was
     * first seen; a later row with the same child at another position adds nothing.
     */
    private static void addPath(ObjectArrayList paths, IndexMap pathsIndex, String[] prefix, String name, int attrIndex) {
        XmlPath path = XmlPath.create(prefix, name, attrIndex);
        if (pathsIndex.indexOf(path.key()) < 0) {
            pathsIndex.put(path.key(), paths.size());
            paths.add(path);
        }
    }

    /**
     * Same as addPath, but the name gets a leading '@' to mark an attribute path.
     */
    private static void addAttributePath(ObjectArrayList paths, IndexMap pathsIndex, String[] prefix, XmlAttr attr,
            int attrIndex) {
        XmlPath path = XmlPath.create(prefix, new StringBuffer().append('@').append(attr.getName()).toString(),
                attrIndex);
        if (pathsIndex.indexOf(path.key()) < 0) {
            pathsIndex.put(path.key(), paths.size());
            paths.add(path);
        }
    }

    /**
     * Adds paths for base's attributes, its content entries, and its child elements. A child that
     * has content but no children is descended into with its name added to the prefix; other
     * children become plain paths.
     */
    private static void collectPaths(ObjectArrayList paths, IndexMap pathsIndex, String[] prefix, XmlElement base,
            int limit) {
        int i;
        if (base.getAttributes() != null) {
            XmlAttribute[] array = base.getAttributes().items;
            for (i = 0; i < array.length; i++) {
                addPath(paths, pathsIndex, prefix, new StringBuffer().append('@').append(array[i].getName()).toString(), i);
            }
        }
        Object temp = base.getContent();
        if (temp != null) {
            if (temp instanceof ObjectList) {
                ObjectList list = (ObjectList) temp;
                for (i = 0; i < list.size(); i++) {
                    addAttributePath(paths, pathsIndex, prefix, (XmlAttr) list.get(i), i);
                }
            } else {
                addAttributePath(paths, pathsIndex, prefix, (XmlAttr) temp, 0);
            }
        }
        String[] copy;
        // limit also caps the child positions read in each element, so with limit 1 only the first
        // child of every element is examined.
        for (i = 0; i < limit && (temp = base.getChildAt(i)) != null; i++) {
            if (temp instanceof XmlElement) {
                XmlElement c = (XmlElement) temp;
                if ((c.getContent() != null) && (c.getChildAt(0) == null)) {
                    // Looks the key up before building a path; when the nested child is already
                    // known, its subtree is not walked again.
                    int idx = pathsIndex.indexOf(XmlPath.keyOf(prefix, prefix == null ? 0 : prefix.length, c.getName()));
                    if (idx < 0) {
                        addPath(paths, pathsIndex, prefix, c.getName(), i);
                        if (prefix == null) {
                            // A new prefix array is built for each descent and the old one is left
                            // as it was, so siblings keep the shorter prefix.
                            copy = new String[] { c.getName() };
                        } else {
                            copy = (String[]) ByteUtils.append(prefix, c.getName());
                        }
                        collectPaths(paths, pathsIndex, copy, c, limit);
                    }
                } else {
                    addPath(paths, pathsIndex, prefix, c.getName(), i);
                }
            }
        }
    }

    /**
     * With no children, base counts as one row when it has attributes or content and as zero
     * otherwise. With two or more children, the count is the list size, texts included;
     * getChildAt(1) is non-null only when value is a list, which makes the cast hold.
     */
    public static int countMatches(XmlElement base) {
        if (base.getChildAt(0) != null) {
            if (base.getChildAt(1) != null) {
                return ((ObjectList) base.getValue()).size();
            }
            return 1;
        }
        return !(base.getAttributes() == null && base.getContent() == null) ? 1 : 0;
    }

    public static Object[] extractValues(XmlElement base, XmlSelection selection, int index) {
        // The child at index is cast to XmlElement, so a text child there throws
        // ClassCastException.
        Object n = base.getChildAt(index);
        if (n != null) {
            return extractRow((XmlElement) n, selection);
        } else if (!(base.getAttributes() == null && base.getContent() == null)) {
            return extractRow(base, selection);
        }
        return null;
    }

    /**
     * A row whose name does not match the selection gives null; columns found in neither the
     * attributes nor the content stay null in the result.
     */
    private static Object[] extractRow(XmlElement base, XmlSelection selection) {
        if (!matchesString(base.getName(), selection.name, selection.ignoreCase)) {
            return null;
        }
        Object[] values = new Object[selection.columns.length];
        fillValues(values, base, selection.indexMap);
        return values;
    }

    /**
     * mapping gives the column index for each name; attributes with a null value are skipped, and
     * names mapped to anything other than a Number are ignored.
     */
    private static void fillValues(Object[] values, XmlElement base, KeyValueMap mapping) {
        Object temp;
        int i;
        if (base.getAttributes() != null) {
            XmlAttribute[] array = base.getAttributes().items;
            for (i = 0; i < array.length; i++) {
                if (array[i].value != null) {
                    temp = mapping.get(array[i].getName());
                    if (temp instanceof Number) {
                        values[((Number) temp).intValue()] = array[i].value;
                    }
                }
            }
        }
        temp = base.getContent();
        if (temp != null) {
            if (temp instanceof ObjectList) {
                ObjectList list = (ObjectList) temp;
                for (i = 0; i < list.size(); i++) {
                    XmlAttr attr = (XmlAttr) list.get(i);
                    temp = mapping.get(attr.getName());
                    if (temp instanceof Number) {
                        values[((Number) temp).intValue()] = attr.value;
                    }
                }
            } else {
                XmlAttr attr = (XmlAttr) temp;
                temp = mapping.get(attr.getName());
                if (temp instanceof Number) {
                    values[((Number) temp).intValue()] = attr.value;
                }
            }
        }
    }

    /**
     * Fills values from base's own names, then from its child elements in order. The walk ends at
     * a child whose name repeats the last child placed in a column, or at the first child whose
     * entry is a ValueSpec.
     */
    private static void fillNestedValues(Object[] values, XmlElement base, ValueSpec spec) {
        fillValues(values, base, spec.names);
        String last = null;
        Object temp;
        for (int i = 0; (temp = base.getChildAt(i)) != null; i++) {
            if (temp instanceof XmlElement) {
                XmlElement c = (XmlElement) temp;
                temp = spec.lookup.get(c.getName());
                if (c.getName().equals(last)) {
                    break;
                }
                if (temp instanceof Number) {
                    int index = ((Number) temp).intValue();
                    last = c.getName();
                    // An EncodedValue is decoded only when its text starts with "base64" and its
                    // eighth character is 'b' or 's'. A text shorter than eight characters throws
                    // StringIndexOutOfBoundsException; decoding is given offset 7.
                    if ((c.getValue() instanceof EncodedValue)
                            && ((EncodedValue) c.getValue()).text.startsWith("base64")
                            && ((((EncodedValue) c.getValue()).text.charAt(7) == 'b')
                                    || (((EncodedValue) c.getValue()).text.charAt(7) == 's'))) {
                        values[index] = Base64Util.decode(((EncodedValue) c.getValue()).text, 7);
                        if (((EncodedValue) c.getValue()).text.charAt(7) == 's') {
                            // The 's' form is turned from the decoded bytes into a String read as
                            // UTF_8, while the 'b' form stays as bytes.
                            values[index] = CharsetCodec.decodeString((byte[]) values[index], "UTF_8");
                        }
                    } else {
                        values[index] = c.getValue();
                    }
                } else if (temp instanceof ValueSpec) {
                    ValueSpec child = (ValueSpec) temp;
                    c.getName();
                    // The object that child.create() makes goes into its column, and values is
                    // then filled from this child's own names; the return means no later child is
                    // read.
                    values[child.index] = child.create();
                    fillValues(values, c, child.names);
                    return;
                }
            }
        }
    }

    /**
     * Returns null when the index has no child or only a text there; otherwise the column path is
     * walked from segment 0.
     */
    public static Object getNodeValue(XmlElement base, XmlSelection selection, int column, int index) {
        Object n = base.getChildAt(index);
        if (n instanceof XmlElement) {
            return findChild((XmlElement) n, selection.columns[column], selection.ignoreCase, 0);
        }
        return null;
    }

    /**
     * Walks the path one segment per call, with index naming the segment to match among base's
     * child elements. Once index reaches the last segment, base answers itself: with
     * findAttributeValue for an attribute path, using attrIndex to choose among same-named
     * attributes, or with its whole value otherwise. It returns null as soon as a segment finds no
     * matching child.
     */
    public static Object findChild(XmlElement base, XmlPath path, boolean ignoreCase, int index) {
        Object[] segments = path.segments;
        if (segments.length - 1 == index) {
            return path.isAttribute() ? base.findAttributeValue(segments[segments.length - 1], path.attrIndex, ignoreCase)
                    : base.getValue();
        }
        XmlElement child = null;
        Object temp;
        if ((!path.isAttribute()) && (segments.length - 1 == index)) {
            temp = base.getChildAt(path.attrIndex);
            if (temp instanceof XmlElement) {
                XmlElement c = (XmlElement) temp;
                if (matchesNode(c, segments[index], ignoreCase)) {
                    child = c;
                }
            }
        }
        if (child == null) {
            // The first matching element in document order is taken, and later siblings with the
            // same name are never read.
            for (int i = 0; (temp = base.getChildAt(i)) != null; i++) {
                if (temp instanceof XmlElement) {
                    XmlElement c = (XmlElement) temp;
                    if (matchesNode(c, segments[index], ignoreCase)) {
                        child = c;
                        break;
                    }
                }
            }
        }
        if (child != null) {
            return path.isAttribute() || segments.length - 1 != index ? findChild(child, path, ignoreCase, index + 1)
                    : child.getValue();
        }
        return null;
    }

    /**
     * Builds a new element named after the row name and writes only the non-null values, each at
     * its column's path, so null cells leave no element or attribute behind. values is read in
     * column order and must not be longer than selection.columns; the result is whatever
     * addChildElement returns.
     */
    public static int addRow(XmlElement base, XmlSelection selection, Object[] values) throws SQLException {
        XmlElement row = new XmlElement(selection.name);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                setValue(row, selection.columns[i], values[i], selection.ignoreCase, 0);
            }
        }
        return base.addChildElement(row);
    }

    /**
     * A negative index, an index past the list, or a text value does nothing. A single element
     * child is removed only at index 0. In a list, removal shifts later rows down by one, whereas
     * setting the slot to null keeps the positions; loops that stop at the first null child end at
     * that slot.
     */
    public static void removeAt(XmlElement base, int index, boolean deleteActually) {
        if (index < 0) {
            return;
        }
        if (base.getChildAt(0) != null) {
            if ((base.getValue() instanceof XmlElement) && (index == 0)) {
                base.setValue(null);
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                if (list.size() > index) {
                    if (deleteActually) {
                        list.remove(index);
                    } else {
                        list.set(index, null);
                    }
                }
            }
        }
    }

    /**
     * columns[i] picks the column that receives values[i]; a row that is a text is left as it is.
     */
    public static void updateValues(XmlElement base, int index, XmlSelection selection, int[] columns, Object[] values)
            throws SQLException {
        if (base.getValue() != null) {
            if ((base.getValue() instanceof XmlElement) && (index == 0)) {
                updateRowValues((XmlElement) base.getValue(), selection, columns, values);
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                if (list.get(index) instanceof XmlElement) {
                    updateRowValues((XmlElement) list.get(index), selection, columns, values);
                }
            }
        }
    }

    /**
     * A row with another name is left untouched; null values are written too, unlike in addRow.
     */
    private static void updateRowValues(XmlElement base, XmlSelection selection, int[] columns, Object[] values)
            throws SQLException {
        if (!matchesString(base.getName(), selection.name, selection.ignoreCase)) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            setValue(base, selection.columns[columns[i]], values[i], selection.ignoreCase, 0);
        }
    }

    /**
     * Same dispatch as updateValues, but values covers every column in order.
     */
    public static void updateAt(XmlElement base, int index, XmlSelection selection, Object[] values) throws SQLException {
        if (base.getChildAt(0) != null) {
            if ((base.getValue() instanceof XmlElement) && (index == 0)) {
                updateRow((XmlElement) base.getValue(), selection, values);
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                if (list.get(index) instanceof XmlElement) {
                    updateRow((XmlElement) list.get(index), selection, values);
                }
            }
        }
    }

    private static void updateRow(XmlElement base, XmlSelection selection, Object[] values) throws SQLException {
        if (!matchesString(base.getName(), selection.name, selection.ignoreCase)) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            setValue(base, selection.columns[i], values[i], selection.ignoreCase, 0);
        }
    }

    /**
     * Finds or creates the element for each segment, then writes the value at the end of the path.
     * Example: segments a and b on an empty row create a under it and b under a, then set b's
     * value, giving row, a, b, v. An attribute path instead stops one segment early and sets the
     * attribute on the element reached.
     */
    public static void setValue(XmlElement base, XmlPath path, Object value, boolean ignoreCase, int index)
            throws SQLException {
        Object[] segments = path.segments;
        if (path.isAttribute() && segments.length - 2 == index) {
            base.setAttribute(segments[segments.length - 1], ValueCodec.convert(value, null), path.attrIndex,
                    ignoreCase);
        } else {
            XmlElement next = null;
            // No children means an empty value, so the new child becomes the whole value.
            if (base.getChildAt(0) == null) {
                next = new XmlElement(toStringValue(segments[index], false));
                base.setValue(next);
            } else if (base.getValue() instanceof XmlElement) {
                XmlElement child = (XmlElement) base.getValue();
                if (matchesNode(child, segments[index], ignoreCase)) {
                    next = child;
                } else {
                    // A single child with another name is moved into a new list, followed by the
                    // new element.
                    ObjectArrayList list = new ObjectArrayList();
                    list.add(child);
                    base.setValue(list);
                    next = new XmlElement(toStringValue(segments[index], false));
                    list.add(next);
                }
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof XmlElement) {
                        XmlElement child = (XmlElement) list.get(i);
                        if (matchesNode(child, segments[index], ignoreCase)) {
                            next = child;
                            break;
                        }
                    }
                }
                // No matching element in the list, so a new one is appended after the existing
                // children.
                if (next == null) {
                    next = new XmlElement(toStringValue(segments[index], false));
                    list.add(next);
                }
            }
            if ((!path.isAttribute()) && (segments.length - 1 == index)) {
                // The last segment's element gets the value itself, which replaces any children or
                // text it had.
                next.setValue(value);
            } else {
                setValue(next, path, value, ignoreCase, index + 1);
            }
        }
    }

    /**
     * Runs removeValue for that one column on every row element whose name matches; the removed
     * values are discarded.
     */
    public static void refreshColumn(XmlElement base, XmlSelection selection, int index) {
        if (base.getValue() != null) {
            if (base.getValue() instanceof XmlElement) {
                applyPath((XmlElement) base.getValue(), selection.name, selection.columns[index], selection.ignoreCase);
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                for (int i = 0; i < list.size(); i++) {
                    Object v = list.get(i);
                    if (v instanceof XmlElement) {
                        applyPath((XmlElement) v, selection.name, selection.columns[index], selection.ignoreCase);
                    }
                }
            }
        }
    }

    private static void applyPath(XmlElement base, String name, XmlPath path, boolean ignoreCase) {
        if (matchesString(base.getName(), name, ignoreCase)) {
            removeValue(base, path, ignoreCase, 0);
        }
    }

    /**
     * Looks only at base's direct children for segments[index] and never descends further. For an
     * attribute path at its owner, it returns getAttributeValue from base. Otherwise it removes
     * the first child element that matches, clears a single child from the value, and returns what
     * was taken out; it returns null when nothing matches.
     */
    public static Object removeValue(XmlElement base, XmlPath path, boolean ignoreCase, int index) {
        Object[] segments = path.segments;
        if (path.isAttribute() && (segments.length - 2 == index)) {
            return base.getAttributeValue(segments[segments.length - 1], path.attrIndex, ignoreCase);
        } else if (base.getValue() != null) {
            if (base.getValue() instanceof XmlElement) {
                XmlElement child = (XmlElement) base.getValue();
                if (matchesNode(child, segments[index], ignoreCase)) {
                    base.setValue(null);
                    return child;
                }
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof XmlElement) {
                        XmlElement child = (XmlElement) list.get(i);
                        if (matchesNode(child, segments[index], ignoreCase)) {
                            list.remove(i);
                            return child.getValue();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves or renames the given columns in every row. paths[i] is parsed as the new path for
     * column columns[i], and the two arrays are expected to be the same length. Nothing happens
     * when base has no children.
     */
    public static void updateByPaths(XmlElement base, XmlSelection selection, int[] columns, String[] paths)
            throws SQLException {
        if (base.getChildAt(0) == null) {
            return;
        }
        XmlPath[] target = new XmlPath[columns.length];
        boolean[] sameParent = new boolean[target.length];
        int i;
        for (i = 0; i < paths.length; i++) {
            target[i] = new XmlPath(paths[i]);
            // sameParent holds only when the new path has the same length, the same attribute or
            // element kind, and matching segments everywhere but the last.
            if (selection.columns[columns[i]].length() == target[i].length()
                    && selection.columns[columns[i]].isAttribute() == target[i].isAttribute()) {
                sameParent[i] = true;
                for (int j = 0; j < target[i].length() - 1; j++) {
                    if (!matchesString(selection.columns[columns[i]].getPart(j), target[i].getPart(j),
                            selection.ignoreCase)) {
                        sameParent[i] = false;
                        break;
                    }
                }
            }
        }
        if (base.getValue() instanceof XmlElement) {
            updateMatched((XmlElement) base.getValue(), selection, columns, target, sameParent);
        } else if (base.getValue() instanceof ObjectList) {
            ObjectList list = (ObjectList) base.getValue();
            for (i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof XmlElement) {
                    updateMatched((XmlElement) list.get(i), selection, columns, target, sameParent);
                }
            }
        }
    }

    /**
     * A row with another name is skipped. For a column with the same parent, the new last segment
     * is written in place by setMatchedValue; otherwise the old value is removed and, when one was
     * found, written again at the new path.
     */
    private static void updateMatched(XmlElement base, XmlSelection selection, int[] columns, XmlPath[] target, boolean[] sameParent)
            throws SQLException {
        if (!matchesString(base.getName(), selection.name, selection.ignoreCase)) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            if (sameParent[i]) {
                setMatchedValue(base, selection.columns[columns[i]], target[i].getSegment(target[i].length() - 1),
                        selection.ignoreCase, 0);
            } else {
                Object old = removeValue(base, selection.columns[columns[i]], selection.ignoreCase, 0);
                if (old != null) {
                    setValue(base, target[i], old, selection.ignoreCase, 0);
                }
            }
        }
    }

    /**
     * Like setValue but creates nothing: it walks only existing matching children and does nothing
     * when a segment is missing. What it writes is toStringValue(value, true), set as text or as
     * the attribute's value.
     */
    private static void setMatchedValue(XmlElement base, XmlPath path, Object value, boolean ignoreCase, int index) {
        Object[] segments = path.segments;
        if (path.isAttribute() && (segments.length - 2 == index)) {
            base.setAttributeValue(segments[segments.length - 1], toStringValue(value, true), path.attrIndex, ignoreCase);
        } else if (base.getChildAt(0) != null) {
            XmlElement next = null;
            if (base.getValue() instanceof XmlElement) {
                XmlElement child = (XmlElement) base.getValue();
                if (matchesNode(child, segments[index], ignoreCase)) {
                    next = child;
                }
            } else if (base.getValue() instanceof ObjectList) {
                ObjectList list = (ObjectList) base.getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof XmlElement) {
                        XmlElement child = (XmlElement) list.get(i);
                        if (matchesNode(child, segments[index], ignoreCase)) {
                            next = child;
                            break;
                        }
                    }
                }
            }
            if (next != null) {
                if ((!path.isAttribute()) && (segments.length - 1 == index)) {
                    next.setTextValue(toStringValue(value, true));
                } else {
                    setMatchedValue(next, path, value, ignoreCase, index + 1);
                }
            }
        }
    }

    /**
     * Segment 0 must match base itself; otherwise the result is null, and on a match the search
     * goes on in findByPath from index 0.
     */
    public static XmlElement findNode(XmlElement base, XmlPath path, boolean ignoreCase) {
        if (matchesNode(base, path.getSegment(0), ignoreCase)) {
            return base.findByPath(path.segments, ignoreCase, 0);
        }
        return null;
    }
}
