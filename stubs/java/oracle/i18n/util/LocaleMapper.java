/*
 * Stand-in for the database character set mapper (no registry here serves it): a small table from
 * database character set names to Java ones; null for a name it does not know.
 */
package oracle.i18n.util;

import java.util.Map;

public class LocaleMapper
{
  private static final Map<String, String> JAVA_CHARSETS = Map.ofEntries(
      Map.entry("US7ASCII", "US-ASCII"),
      Map.entry("WE8ISO8859P1", "ISO-8859-1"),
      Map.entry("WE8ISO8859P15", "ISO-8859-15"),
      Map.entry("EE8ISO8859P2", "ISO-8859-2"),
      Map.entry("CL8ISO8859P5", "ISO-8859-5"),
      Map.entry("WE8MSWIN1252", "windows-1252"),
      Map.entry("EE8MSWIN1250", "windows-1250"),
      Map.entry("CL8MSWIN1251", "windows-1251"),
      Map.entry("WE8PC850", "IBM850"),
      Map.entry("UTF8", "UTF-8"),
      Map.entry("AL32UTF8", "UTF-8"),
      Map.entry("AL16UTF16", "UTF-16"),
      Map.entry("JA16SJIS", "Shift_JIS"),
      Map.entry("JA16EUC", "EUC-JP"),
      Map.entry("ZHS16GBK", "GBK"),
      Map.entry("ZHT16BIG5", "Big5"));

  public static String getJavaCharacterSet(int type, String databaseCharset)
  {
    return databaseCharset == null ? null : JAVA_CHARSETS.get(databaseCharset.toUpperCase());
  }
}
