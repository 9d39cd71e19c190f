/*
 * Finds the charset name matching the Windows console code page, for decoding command output on
 * Windows. It runs chcp through cmd, keeps the digits of the last line printed as the code page
 * number, and looks that number up in a fixed table of code page numbers to charset names. The
 * table is rebuilt on every call and nothing is cached, and any failure along the way ends in
 * "UTF-8".
 */
package com.qualcomm.flowbuilder.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Windows terminal encoding converter
 *
 */
//TODO: need a better way to get Windows terminal encoding
public class EncodingUtil {

    /**
     * QcThread calls this from each StreamWorker on Windows, so every command it runs starts chcp
     * twice, once for each output stream.
     */
    public static String getTerminalEncoding() {
        try {
            // The single string is split on whitespace into cmd, /c and chcp, so no shell quoting
            // is involved.
            Process process = Runtime.getRuntime().exec("cmd /c chcp");
            // Output is read only after the process has exited; an interrupt here lands in the
            // catch below and yields "UTF-8".
            process.waitFor();

            // Decoded with the JVM default charset; only ASCII digits survive the replace below,
            // so the wording around the number does not matter.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String codePage = "";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line overwrites the value, so only the last line counts, and all of its
                // digits are joined: "Active code page: 850" gives "850", while a line "a 1 b 2"
                // would give "12".
                codePage = line.replaceAll("\\D+", "");
            }
            bufferedReader.close();
            // Closing the unused streams frees the pipe handles held for the finished process.
            process.getErrorStream().close();
            process.getOutputStream().close();
            // Keys are compared as exact strings, leading zeros included. Several code pages share
            // a name, e.g. the "EBCDIC" entries. Each value is later passed to InputStreamReader,
            // so a name the JVM does not support is not returned.
            Map<String, String> encodingMap = new HashMap<>();
            // Entries go into a fresh HashMap on each call; a repeated key would keep only its
            // later value.
            encodingMap.put("037", "IBM037");
            encodingMap.put("437", "IBM437");
            encodingMap.put("500", "IBM500");
            encodingMap.put("708", "ASMO-708");
            encodingMap.put("709", "Arabic");
            encodingMap.put("710", "Arabic");
            encodingMap.put("720", "DOS-720");
            encodingMap.put("737", "ibm737");
            encodingMap.put("775", "ibm775");
            encodingMap.put("850", "ibm850");
            encodingMap.put("852", "ibm852");
            encodingMap.put("855", "IBM855");
            encodingMap.put("857", "ibm857");
            encodingMap.put("858", "IBM00858");
            encodingMap.put("860", "IBM860");
            encodingMap.put("861", "ibm861");
            encodingMap.put("862", "DOS-862");
            encodingMap.put("863", "IBM863");
            encodingMap.put("864", "IBM864");
            encodingMap.put("865", "IBM865");
            encodingMap.put("866", "cp866");
            encodingMap.put("869", "ibm869");
            encodingMap.put("870", "IBM870");
            encodingMap.put("874", "windows-874");
            encodingMap.put("875", "cp875");
            encodingMap.put("932", "shift_jis");
            encodingMap.put("936", "gb2312");
            encodingMap.put("949", "ks_c_5601-1987");
            encodingMap.put("950", "big5");
            encodingMap.put("1026", "IBM1026");
            encodingMap.put("1047", "IBM01047");
            encodingMap.put("1140", "IBM01140");
            encodingMap.put("1141", "IBM01141");
            encodingMap.put("1142", "IBM01142");
            encodingMap.put("1143", "IBM01143");
            encodingMap.put("1144", "IBM01144");
            encodingMap.put("1145", "IBM01145");
            encodingMap.put("1146", "IBM01146");
            encodingMap.put("1147", "IBM01147");
            encodingMap.put("1148", "IBM01148");
            encodingMap.put("1149", "IBM01149");
            encodingMap.put("1200", "utf-16");
            encodingMap.put("1201", "unicodeFFFE");
            encodingMap.put("1250", "windows-1250");
            encodingMap.put("1251", "windows-1251");
            encodingMap.put("1252", "windows-1252");
            encodingMap.put("1253", "windows-1253");
            encodingMap.put("1254", "windows-1254");
            encodingMap.put("1255", "windows-1255");
            encodingMap.put("1256", "windows-1256");
            encodingMap.put("1257", "windows-1257");
            encodingMap.put("1258", "windows-1258");
            encodingMap.put("1361", "Johab");
            encodingMap.put("10000", "macintosh");
            encodingMap.put("10001", "x-mac-japanese");
            encodingMap.put("10002", "x-mac-chinesetrad");
            encodingMap.put("10003", "x-mac-korean");
            encodingMap.put("10004", "x-mac-arabic");
            encodingMap.put("10005", "x-mac-hebrew");
            encodingMap.put("10006", "x-mac-greek");
            encodingMap.put("10007", "x-mac-cyrillic");
            encodingMap.put("10008", "x-mac-chinesesimp");
            encodingMap.put("10010", "x-mac-romanian");
            encodingMap.put("10017", "x-mac-ukrainian");
            encodingMap.put("10021", "x-mac-thai");
            encodingMap.put("10029", "x-mac-ce");
            encodingMap.put("10079", "x-mac-icelandic");
            encodingMap.put("10081", "x-mac-turkish");
            encodingMap.put("10082", "x-mac-croatian");
            encodingMap.put("12000", "utf-32");
            encodingMap.put("12001", "utf-32BE");
            encodingMap.put("20000", "x-Chinese_CNS");
            encodingMap.put("20001", "x-cp20001");
            encodingMap.put("20002", "x_Chinese-Eten");
            encodingMap.put("20003", "x-cp20003");
            encodingMap.put("20004", "x-cp20004");
            encodingMap.put("20005", "x-cp20005");
            encodingMap.put("20105", "x-IA5");
            encodingMap.put("20106", "x-IA5-German");
            encodingMap.put("20107", "x-IA5-Swedish");
            encodingMap.put("20108", "x-IA5-Norwegian");
            encodingMap.put("20127", "us-ascii");
            encodingMap.put("20261", "x-cp20261");
            encodingMap.put("20269", "x-cp20269");
            encodingMap.put("20273", "IBM273");
            encodingMap.put("20277", "IBM277");
            encodingMap.put("20278", "IBM278");
            encodingMap.put("20280", "IBM280");
            encodingMap.put("20284", "IBM284");
            encodingMap.put("20285", "IBM285");
            encodingMap.put("20290", "IBM290");
            encodingMap.put("20297", "IBM297");
            encodingMap.put("20420", "IBM420");
            encodingMap.put("20423", "IBM423");
            encodingMap.put("20424", "IBM424");
            encodingMap.put("20833", "x-EBCDIC-KoreanExtended");
            encodingMap.put("20838", "IBM-Thai");
            encodingMap.put("20866", "koi8-r");
            encodingMap.put("20871", "IBM871");
            encodingMap.put("20880", "IBM880");
            encodingMap.put("20905", "IBM905");
            encodingMap.put("20924", "IBM00924");
            encodingMap.put("20932", "EUC-JP");
            encodingMap.put("20936", "x-cp20936");
            encodingMap.put("20949", "x-cp20949");
            encodingMap.put("21866", "koi8-u");
            encodingMap.put("28591", "iso-8859-1");
            encodingMap.put("28592", "iso-8859-2");
            encodingMap.put("28593", "iso-8859-3");
            encodingMap.put("28594", "iso-8859-4");
            encodingMap.put("28595", "iso-8859-5");
            encodingMap.put("28596", "iso-8859-6");
            encodingMap.put("28597", "iso-8859-7");
            encodingMap.put("28598", "iso-8859-8");
            encodingMap.put("28599", "iso-8859-9");
            encodingMap.put("28603", "iso-8859-13");
            encodingMap.put("28605", "iso-8859-15");
            encodingMap.put("29001", "x-Europa");
            encodingMap.put("38598", "iso-8859-8-i");
            // 50220 and 50222 share the name "iso-2022-jp", so both resolve to the same charset
            // where it is supported.
            encodingMap.put("50220", "iso-2022-jp");
            encodingMap.put("50221", "csISO2022JP");
            encodingMap.put("50222", "iso-2022-jp");
            encodingMap.put("50225", "iso-2022-kr");
            encodingMap.put("50227", "x-cp50227");
            // This name holds a space, which Charset.isSupported rejects by throwing
            // IllegalCharsetNameException, so code page 50229 reaches the catch below and ends in
            // "UTF-8" with a printed stack trace.
            encodingMap.put("50229", "ISO 2022");
            encodingMap.put("50930", "EBCDIC");
            encodingMap.put("50931", "EBCDIC");
            encodingMap.put("50933", "EBCDIC");
            encodingMap.put("50935", "EBCDIC");
            encodingMap.put("50936", "EBCDIC");
            encodingMap.put("50937", "EBCDIC");
            encodingMap.put("50939", "EBCDIC");
            encodingMap.put("51932", "euc-jp");
            encodingMap.put("51936", "EUC-CN");
            encodingMap.put("51949", "euc-kr");
            encodingMap.put("51950", "EUC");
            encodingMap.put("52936", "hz-gb-2312");
            encodingMap.put("54936", "GB18030");
            encodingMap.put("57002", "x-iscii-de");
            encodingMap.put("57003", "x-iscii-be");
            encodingMap.put("57004", "x-iscii-ta");
            encodingMap.put("57005", "x-iscii-te");
            encodingMap.put("57006", "x-iscii-as");
            encodingMap.put("57007", "x-iscii-or");
            encodingMap.put("57008", "x-iscii-ka");
            encodingMap.put("57009", "x-iscii-ma");
            encodingMap.put("57010", "x-iscii-gu");
            encodingMap.put("57011", "x-iscii-pa");
            encodingMap.put("65000", "utf-7");
            encodingMap.put("65001", "utf-8");
            // Empty output, an unlisted code page or a name the JVM does not support falls back to
            // "UTF-8". For example "65001" gives "utf-8", "850" gives "ibm850" and "720" gives
            // "UTF-8".
            String name = encodingMap.get(codePage);
            // isSupported asks the running JVM, so a table name can be returned on one JVM and
            // replaced by "UTF-8" on another; "1252" gives "windows-1252" only where that charset
            // is available.
            return name != null && Charset.isSupported(name) ? name : "UTF-8";
        } catch (Exception e) {
            // Failures to start chcp, read its output or check a name are printed here and fall
            // through to the return below.
            e.printStackTrace();
        }
        // Reached only after the catch, since every path through the try returns earlier.
        return "UTF-8";
    }
}
