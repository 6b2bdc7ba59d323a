/*
 * Translates between IANA MIB enum numbers and charset names in both directions. One static table
 * is filled by hand, and a reverse table is derived from it when the class loads. Both lookups
 * reject unknown input with an IllegalArgumentException rather than returning a default.
 */
package com.valvotia.dof.core;

import java.util.HashMap;
import java.util.Map;

public class StringEncoding {
    /**
     * Keyed by MIB number; filled only in the static initializer below and never changed
     * afterwards.
     */
    private static final Map<Integer, String> mib2charset = new HashMap<Integer, String>();
    /**
     * Reverse of mib2charset, keyed by the exact charset name string, so lookups are
     * case-sensitive: "UTF-8" is found but "utf-8" is not.
     */
    private static final Map<String, Integer> charset2mib = new HashMap<String, Integer>();

    // Maps IANA MIB enum values to charset names.
    static {
	// Order of these entries does not matter. An entry added here becomes visible to both lookups,
	// because the reverse map is derived from this one.
	mib2charset.put(4, "ISO-8859-1");
	mib2charset.put(5, "ISO-8859-2");
	mib2charset.put(7, "ISO-8859-4");
	mib2charset.put(8, "ISO-8859-5");
	mib2charset.put(10, "ISO-8859-7");
	mib2charset.put(12, "ISO-8859-9");
	mib2charset.put(109, "ISO-8859-13");
	mib2charset.put(111, "ISO-8859-15");
	mib2charset.put(2084, "KOI8-R");
	mib2charset.put(3, "US-ASCII");
	mib2charset.put(106, "UTF-8");
	mib2charset.put(1015, "UTF-16");
	mib2charset.put(1013, "UTF-16BE");
	mib2charset.put(1014, "UTF-16LE");
	mib2charset.put(2250, "windows-1250");
	mib2charset.put(2251, "windows-1251");
	mib2charset.put(2252, "windows-1252");
	mib2charset.put(2253, "windows-1253");
	mib2charset.put(2254, "windows-1254");
	mib2charset.put(2257, "windows-1257");
	mib2charset.put(2026, "Big5");
	mib2charset.put(2101, "Big5-HKSCS");
	mib2charset.put(18, "EUC-JP");
	mib2charset.put(38, "EUC-KR");
	mib2charset.put(114, "GB18030");
	mib2charset.put(2025, "GB2312");
	mib2charset.put(113, "GBK");
	mib2charset.put(2016, "IBM-Thai");
	mib2charset.put(2089, "IBM00858");
	mib2charset.put(2091, "IBM01140");
	mib2charset.put(2092, "IBM01141");
	mib2charset.put(2093, "IBM01142");
	mib2charset.put(2094, "IBM01143");
	mib2charset.put(2095, "IBM01144");
	mib2charset.put(2096, "IBM01145");
	mib2charset.put(2097, "IBM01146");
	mib2charset.put(2098, "IBM01147");
	mib2charset.put(2099, "IBM01148");
	mib2charset.put(2100, "IBM01149");
	mib2charset.put(2028, "IBM037");
	mib2charset.put(2063, "IBM1026");
	mib2charset.put(2102, "IBM1047");
	mib2charset.put(2030, "IBM273");
	mib2charset.put(2033, "IBM277");
	mib2charset.put(2034, "IBM278");
	mib2charset.put(2035, "IBM280");
	mib2charset.put(2037, "IBM284");
	mib2charset.put(2038, "IBM285");
	mib2charset.put(2040, "IBM297");
	mib2charset.put(2041, "IBM420");
	mib2charset.put(2043, "IBM424");
	mib2charset.put(2011, "IBM437");
	mib2charset.put(2044, "IBM500");
	mib2charset.put(2087, "IBM775");
	mib2charset.put(2009, "IBM850");
	mib2charset.put(2010, "IBM852");
	mib2charset.put(2046, "IBM855");
	mib2charset.put(2047, "IBM857");
	mib2charset.put(2048, "IBM860");
	mib2charset.put(2049, "IBM861");
	mib2charset.put(2013, "IBM862");
	mib2charset.put(2050, "IBM863");
	mib2charset.put(2051, "IBM864");
	mib2charset.put(2052, "IBM865");
	mib2charset.put(2086, "IBM866");
	mib2charset.put(2053, "IBM868");
	mib2charset.put(2054, "IBM869");
	mib2charset.put(2055, "IBM870");
	mib2charset.put(2056, "IBM871");
	mib2charset.put(2062, "IBM918");
	mib2charset.put(104, "ISO-2022-CN");
	mib2charset.put(39, "ISO-2022-JP");
	mib2charset.put(37, "ISO-2022-KR");
	mib2charset.put(6, "ISO-8859-3");
	mib2charset.put(9, "ISO-8859-6");
	mib2charset.put(11, "ISO-8859-8");
	mib2charset.put(17, "Shift_JIS");
	mib2charset.put(2259, "TIS-620");
	mib2charset.put(2255, "windows-1255");
	mib2charset.put(2256, "windows-1256");
	mib2charset.put(2258, "windows-1258");
	mib2charset.put(2024, "windows-31j");

	// Must run after every put above, or later entries would be missing from charset2mib. If two
	// numbers ever mapped to the same name, HashMap iteration order would decide which number that
	// name resolves to.
	for (Map.Entry<Integer, String> e : mib2charset.entrySet()) {
	    charset2mib.put(e.getValue(), e.getKey());
	}
    }

    /**
     * For example, 106 yields "UTF-8", while a number absent from the table, such as 1, throws
     * instead of returning null.
     */
    public static String getEncodingName(int encodingEnum) {
	if (!mib2charset.containsKey(encodingEnum))
	    throw new IllegalArgumentException("Unknown encoding.");

	return mib2charset.get(encodingEnum);
    }

    /**
     * For example, "windows-1252" yields 2252.
     */
    public static int getEncodingEnum(String encodingName) {
	// The check also prevents the NullPointerException that would come from unboxing a missing
	// Integer on the return line.
	if (!charset2mib.containsKey(encodingName))
	    throw new IllegalArgumentException("Unknown encoding.");

	return charset2mib.get(encodingName);
    }
}
