/*
 * Serves UI text by numeric id from the bundled "/email.lng" resource, and color values from fixed
 * palette rows. Strings are read lazily: the first getFormattedString call runs loadStrings.
 * loadStrings uses the locale picked at class load from the microedition.locale property, follows
 * its offsets to the string sections and stores every string in one 296-entry array whose
 * positions are the ids. Callers pass either a direct id or one of the nine-column short[] tables;
 * initOnce fills those tables and setCurrentIndex picks which column is read. getColor returns an
 * entry of the palette row chosen by setPalette, building the rows on first use.
 */
package emailapp.lang;

import emailapp.util.StringUtil;
import emailapp.ui.MenuScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static and the constructor is private, so the string array, the open stream, the
 * chosen column and the chosen palette row are shared by every caller of the static methods.
 */
public final class Localizer {
	/**
	 * Set before initTables runs inside the synchronized initOnce, so the tables are filled once
	 * even with concurrent callers; nothing in this class sets it back to false.
	 */
	private static boolean initialized = false;

    /**
     * Each table holds one string id per column. initTables fills columns 0 to 6 and leaves
     * columns 7 and 8 at 0, so reading them with currentIndex 7 or 8 gives id 0; until initOnce
     * runs, every entry is 0.
     */
    public static final short[] codeTableA2 = new short[9];
    public static final short[] codeTableB = new short[9];
    public static final short[] codeTableC = new short[9];
    public static final short[] codeTableD = new short[9];
    public static final short[] codeTableE = new short[9];
    public static final short[] codeTableF = new short[9];
    public static final short[] codeTableG = new short[9];
    public static final short[] codeTableH = new short[9];
    public static final short[] codeTableI2 = new short[9];
    public static final short[] codeTableJ = new short[9];
    public static final short[] codeTableK = new short[9];
    public static final short[] codeTableL = new short[9];
    public static final short[] codeTableM = new short[9];
    public static final short[] codeTableN = new short[9];
    public static final short[] codeTableO = new short[9];
    public static final short[] codeTableP = new short[9];
    public static final short[] codeTableQ = new short[9];
    public static final short[] codeTableR = new short[9];
    public static final short[] codeTableS = new short[9];
    public static final short[] codeTableT = new short[9];
    public static final short[] codeTableU = new short[9];
    public static final short[] codeTableV = new short[9];
    public static final short[] codeTableW = new short[9];
    public static final short[] codeTableX = new short[9];
    public static final short[] codeTableY = new short[9];
    public static final short[] codeTableZ = new short[9];
    public static final short[] codeTableUpperA = new short[9];
    public static final short[] codeTableUpperB = new short[9];
    public static final short[] codeTableUpperC = new short[9];
    public static final short[] codeTableUpperD = new short[9];
    public static final short[] codeTableUpperE = new short[9];
    public static final short[] codeTableUpperF = new short[9];
    public static final short[] codeTableUpperG = new short[9];
    public static final short[] codeTableUpperH = new short[9];
    public static final short[] codeTableUpperI = new short[9];
    public static final short[] codeTableUpperJ = new short[9];
    public static final short[] codeTableUpperK = new short[9];
    public static final short[] codeTableUpperL = new short[9];
    public static final short[] codeTableUpperM = new short[9];
    public static final short[] codeTableUpperN = new short[9];
    public static final short[] codeTableUpperO = new short[9];

    /**
     * Named string ids, read as getString(id). YES and NO are the ids of the other yes and no
     * commands (191, 178). The texts of the rest are not known, so each takes an id that no caller
     * reads by number: the free ids below 220, then ids that only the tables above name.
     */
    public static final short YES = 191, NO = 178;
    public static final short VERIFYING = 11, SENDING = 12, LOADING = 13, FETCHING = 14, OPENING = 79;
    public static final short MISSING_ACCOUNT = 102, RETRY_MESSAGE = 109, SIGN_IN_MESSAGE = 112,
            FOLDER_UPDATED = 113, INBOX_NAME = 114, SPAM_NAME = 115, SENT_NAME = 120,
            DRAFTS_NAME = 134, TRASH_NAME = 174, SAVED_NAME = 175;
    /**
     * Ids 220 to 226 are the values that codeTableG, codeTableH, codeTableA2, codeTableB and
     * codeTableC hold. For example, getString(SPECIAL_FOLDER_4) gives the same text as
     * getString(codeTableG) in any filled column, since that table holds 220 in all of them.
     */
    public static final short SPECIAL_FOLDER_1 = 186, SPECIAL_FOLDER_2 = 207, SPECIAL_FOLDER_3 = 208,
            SPECIAL_FOLDER_4 = 220, SPECIAL_FOLDER_5 = 221, SPECIAL_FOLDER_LABEL_1 = 222,
            SPECIAL_FOLDER_LABEL_2 = 223, SPECIAL_FOLDER_LABEL_3 = 224, SPECIAL_FOLDER_LABEL_4 = 225,
            SPECIAL_FOLDER_LABEL_5 = 226;
    public static final short KEY_CODE_TITLE = 227, KEY_CONNECTING = 228, KEY_DEFAULT_NAME = 229,
            KEY_MESSAGE_LIST = 230, KEY_REPLY = 231, REPLY = 232;
    public static final short codeActionAccounts = 233, codeActionAccountsAbbr = 234, codeActionClose = 235,
            codeActionDelete = 236, codeActionFlag = 237, codeActionHelp = 240, codeActionLink = 241,
            codeActionSearch = 242, codeCommonReturn = 243, codeCommonUnflag = 244;
    public static final short composeTitle = 245, replyPrefix = 246, forwardPrefix = 247, recentAddresses = 248;

	private Localizer() {
    }
	
    /**
     * Replaces every occurrence of find with replace. After each hit the search resumes just
     * past the inserted text.
     */
    private static String replaceAll(String source, String find, String replace) {
        StringBuffer strbuf = new StringBuffer(source);
        int idx = 0;

        // The bound is the current length, so a longer result is still scanned to its end.
        while (idx <= (strbuf.length())) {
            idx = strbuf.toString().indexOf(find, idx);

            if (idx < 0) { break; }
            // Example: source "%U and %U", find "%U", replace "Bob". The hit at 0 gives "Bob and
            // %U" and idx moves to 3; the next search finds 8 and the result is "Bob and Bob".
            // Because idx skips the inserted text, a replacement that itself contains find is not
            // replaced again.
            strbuf.delete(idx, idx + find.length()).insert(idx, replace);
            idx += replace.length();
        }
        return strbuf.toString();
    }
    
    /**
     * Calls after the first return at once. The tables hold zeros until this runs, so it must come
     * before any table lookup that is expected to give its own text rather than id 0.
     */
    public static synchronized void initOnce()
    {
        if (initialized) {
            return;
        }

        initialized = true;
                
        initTables();
    }
    
    /**
     * Fills columns 0 to 6 of each table with ids from 220 to 295. Some tables hold one id in all
     * seven columns; others differ by column. For example, codeTableC gives 224 in columns 0 and
     * 5, 225 in 1 and 3, and 226 in 2, 4 and 6. The largest id, 295 in codeTableUpperO, is the
     * last slot of the 296-entry strings array.
     */
    private static final void initTables() {
        codeTableA2[5] = 222;
        codeTableA2[0] = 222;
        codeTableA2[6] = 222;
        codeTableA2[3] = 222;
        codeTableA2[1] = 222;
        codeTableA2[4] = 222;
        codeTableA2[2] = 222;
        codeTableB[5] = 223;
        codeTableB[0] = 223;
        codeTableB[6] = 223;
        codeTableB[3] = 223;
        codeTableB[1] = 223;
        codeTableB[4] = 223;
        codeTableB[2] = 223;
        codeTableC[5] = 224;
        codeTableC[0] = 224;
        codeTableC[6] = 226;
        codeTableC[3] = 225;
        codeTableC[1] = 225;
        codeTableC[4] = 226;
        codeTableC[2] = 226;
        codeTableD[5] = 227;
        codeTableD[0] = 227;
        codeTableD[6] = 227;
        codeTableD[3] = 227;
        codeTableD[1] = 227;
        codeTableD[4] = 227;
        codeTableD[2] = 227;
        codeTableE[5] = 228;
        codeTableE[0] = 228;
        codeTableE[6] = 228;
        codeTableE[3] = 228;
        codeTableE[1] = 228;
        codeTableE[4] = 228;
        codeTableE[2] = 228;
        codeTableF[5] = 229;
        codeTableF[0] = 229;
        codeTableF[6] = 229;
        codeTableF[3] = 229;
        codeTableF[1] = 229;
        codeTableF[4] = 229;
        codeTableF[2] = 229;
        codeTableG[5] = 220;
        codeTableG[0] = 220;
        codeTableG[6] = 220;
        codeTableG[3] = 220;
        codeTableG[1] = 220;
        codeTableG[4] = 220;
        codeTableG[2] = 220;
        codeTableH[5] = 221;
        codeTableH[0] = 221;
        codeTableH[6] = 221;
        codeTableH[3] = 221;
        codeTableH[1] = 221;
        codeTableH[4] = 221;
        codeTableH[2] = 221;
        codeTableI2[5] = 230;
        codeTableI2[0] = 230;
        codeTableI2[6] = 230;
        codeTableI2[3] = 231;
        codeTableI2[1] = 230;
        codeTableI2[4] = 232;
        codeTableI2[2] = 232;
        codeTableJ[5] = 233;
        codeTableJ[0] = 233;
        codeTableJ[6] = 233;
        codeTableJ[3] = 233;
        codeTableJ[1] = 234;
        codeTableJ[4] = 233;
        codeTableJ[2] = 233;
        codeTableK[5] = 235;
        codeTableK[0] = 235;
        codeTableK[6] = 236;
        codeTableK[3] = 236;
        codeTableK[1] = 236;
        codeTableK[4] = 236;
        codeTableK[2] = 237;
        codeTableL[5] = 238;
        codeTableL[0] = 238;
        codeTableL[6] = 239;
        codeTableL[3] = 239;
        codeTableL[1] = 239;
        codeTableL[4] = 239;
        codeTableL[2] = 239;
        codeTableM[5] = 240;
        codeTableM[0] = 240;
        codeTableM[6] = 240;
        codeTableM[3] = 240;
        codeTableM[1] = 240;
        codeTableM[4] = 240;
        codeTableM[2] = 240;
        codeTableN[5] = 241;
        codeTableN[0] = 241;
        codeTableN[6] = 241;
        codeTableN[3] = 241;
        codeTableN[1] = 241;
        codeTableN[4] = 241;
        codeTableN[2] = 241;
        codeTableO[5] = 242;
        codeTableO[0] = 242;
        codeTableO[6] = 243;
        codeTableO[3] = 243;
        codeTableO[1] = 244;
        codeTableO[4] = 245;
        codeTableO[2] = 245;
        codeTableP[5] = 246;
        codeTableP[0] = 246;
        codeTableP[6] = 247;
        codeTableP[3] = 247;
        codeTableP[1] = 248;
        codeTableP[4] = 246;
        codeTableP[2] = 246;
        codeTableQ[5] = 249;
        codeTableQ[0] = 249;
        codeTableQ[6] = 249;
        codeTableQ[3] = 249;
        codeTableQ[1] = 250;
        codeTableQ[4] = 249;
        codeTableQ[2] = 249;
        codeTableR[5] = 251;
        codeTableR[0] = 251;
        codeTableR[6] = 252;
        codeTableR[3] = 252;
        codeTableR[1] = 252;
        codeTableR[4] = 252;
        codeTableR[2] = 253;
        codeTableS[5] = 254;
        codeTableS[0] = 254;
        codeTableS[6] = 254;
        codeTableS[3] = 254;
        codeTableS[1] = 254;
        codeTableS[4] = 254;
        codeTableS[2] = 254;
        codeTableT[5] = 255;
        codeTableT[0] = 255;
        codeTableT[6] = 256;
        codeTableT[3] = 256;
        codeTableT[1] = 256;
        codeTableT[4] = 256;
        codeTableT[2] = 256;
        codeTableU[5] = 257;
        codeTableU[0] = 257;
        codeTableU[6] = 258;
        codeTableU[3] = 258;
        codeTableU[1] = 258;
        codeTableU[4] = 258;
        codeTableU[2] = 258;
        codeTableV[5] = 261;
        codeTableV[0] = 261;
        codeTableV[6] = 261;
        codeTableV[3] = 261;
        codeTableV[1] = 261;
        codeTableV[4] = 261;
        codeTableV[2] = 261;
        codeTableW[5] = 259;
        codeTableW[0] = 259;
        codeTableW[6] = 259;
        codeTableW[3] = 259;
        codeTableW[1] = 259;
        codeTableW[4] = 259;
        codeTableW[2] = 260;
        codeTableX[5] = 262;
        codeTableX[0] = 262;
        codeTableX[6] = 262;
        codeTableX[3] = 262;
        codeTableX[1] = 262;
        codeTableX[4] = 262;
        codeTableX[2] = 262;
        codeTableY[5] = 263;
        codeTableY[0] = 264;
        codeTableY[6] = 265;
        codeTableY[3] = 265;
        codeTableY[1] = 265;
        codeTableY[4] = 265;
        codeTableY[2] = 265;
        codeTableZ[5] = 266;
        codeTableZ[0] = 266;
        codeTableZ[6] = 266;
        codeTableZ[3] = 266;
        codeTableZ[1] = 266;
        codeTableZ[4] = 266;
        codeTableZ[2] = 266;
        codeTableUpperA[5] = 268;
        codeTableUpperA[0] = 267;
        codeTableUpperA[6] = 268;
        codeTableUpperA[3] = 268;
        codeTableUpperA[1] = 268;
        codeTableUpperA[4] = 268;
        codeTableUpperA[2] = 268;
        codeTableUpperB[5] = 270;
        codeTableUpperB[0] = 269;
        codeTableUpperB[6] = 270;
        codeTableUpperB[3] = 270;
        codeTableUpperB[1] = 270;
        codeTableUpperB[4] = 270;
        codeTableUpperB[2] = 270;
        codeTableUpperC[5] = 271;
        codeTableUpperC[0] = 271;
        codeTableUpperC[6] = 271;
        codeTableUpperC[3] = 271;
        codeTableUpperC[1] = 271;
        codeTableUpperC[4] = 271;
        codeTableUpperC[2] = 271;
        codeTableUpperD[5] = 272;
        codeTableUpperD[0] = 273;
        codeTableUpperD[6] = 274;
        codeTableUpperD[3] = 274;
        codeTableUpperD[1] = 274;
        codeTableUpperD[4] = 274;
        codeTableUpperD[2] = 274;
        codeTableUpperE[5] = 276;
        codeTableUpperE[0] = 275;
        codeTableUpperE[6] = 276;
        codeTableUpperE[3] = 276;
        codeTableUpperE[1] = 276;
        codeTableUpperE[4] = 276;
        codeTableUpperE[2] = 276;
        codeTableUpperF[5] = 277;
        codeTableUpperF[0] = 277;
        codeTableUpperF[6] = 278;
        codeTableUpperF[3] = 278;
        codeTableUpperF[1] = 278;
        codeTableUpperF[4] = 278;
        codeTableUpperF[2] = 278;
        codeTableUpperG[5] = 279;
        codeTableUpperG[0] = 279;
        codeTableUpperG[6] = 279;
        codeTableUpperG[3] = 279;
        codeTableUpperG[1] = 280;
        codeTableUpperG[4] = 279;
        codeTableUpperG[2] = 279;
        codeTableUpperH[5] = 281;
        codeTableUpperH[0] = 281;
        codeTableUpperH[6] = 281;
        codeTableUpperH[3] = 281;
        codeTableUpperH[1] = 282;
        codeTableUpperH[4] = 281;
        codeTableUpperH[2] = 281;
        codeTableUpperI[5] = 284;
        codeTableUpperI[0] = 283;
        codeTableUpperI[6] = 284;
        codeTableUpperI[3] = 284;
        codeTableUpperI[1] = 284;
        codeTableUpperI[4] = 284;
        codeTableUpperI[2] = 284;
        codeTableUpperJ[5] = 286;
        codeTableUpperJ[0] = 285;
        codeTableUpperJ[6] = 286;
        codeTableUpperJ[3] = 286;
        codeTableUpperJ[1] = 286;
        codeTableUpperJ[4] = 286;
        codeTableUpperJ[2] = 286;
        codeTableUpperK[5] = 287;
        codeTableUpperK[0] = 287;
        codeTableUpperK[6] = 288;
        codeTableUpperK[3] = 288;
        codeTableUpperK[1] = 288;
        codeTableUpperK[4] = 288;
        codeTableUpperK[2] = 288;
        codeTableUpperL[5] = 290;
        codeTableUpperL[0] = 289;
        codeTableUpperL[6] = 290;
        codeTableUpperL[3] = 290;
        codeTableUpperL[1] = 290;
        codeTableUpperL[4] = 290;
        codeTableUpperL[2] = 290;
        codeTableUpperM[5] = 292;
        codeTableUpperM[0] = 291;
        codeTableUpperM[6] = 292;
        codeTableUpperM[3] = 292;
        codeTableUpperM[1] = 292;
        codeTableUpperM[4] = 292;
        codeTableUpperM[2] = 292;
        codeTableUpperN[5] = 293;
        codeTableUpperN[0] = 293;
        codeTableUpperN[6] = 293;
        codeTableUpperN[3] = 293;
        codeTableUpperN[1] = 293;
        codeTableUpperN[4] = 293;
        codeTableUpperN[2] = 293;
        codeTableUpperO[5] = 294;
        codeTableUpperO[0] = 294;
        codeTableUpperO[6] = 295;
        codeTableUpperO[3] = 295;
        codeTableUpperO[1] = 295;
        codeTableUpperO[4] = 295;
        codeTableUpperO[2] = 295;
    }

    /**
     * The locale list comes from StringUtil.split on a literal, and a locale's position in this
     * list is also its position in the resource's locale offset table. It is declared above the
     * static block, so it is set before that block searches it.
     */
    private static String[] localeNames = StringUtil.split("en_US", ',', false);
    /**
     * Its initializer runs before the static block, so the value the block assigns is the one that
     * stays.
     */
    private static int localeIndex = 0;
    
    /**
     * Shared by loadStrings and closeResource; null means the next read must open the resource
     * anew.
     */
    private static DataInputStream resourceStream = null;
    
    static {
        // Picks localeIndex once at class load from the microedition.locale property. Example:
        // "en-GB" becomes "en_gb", which does not equal "en_us" but starts with "en", so
        // matchingLocaleIndex becomes that entry's index. A value shorter than two characters, or
        // no value, keeps index 0.
        String property;
        if ((property = System.getProperty("microedition.locale")) != null && property.length() >= 2) {
            property = property.replace('-', '_').toLowerCase();
            // Only these exact two-letter values are mapped to another code before matching;
            // longer values pass through unchanged.
            if (property.equals("ae")) {
                property = "en";
            } else if (property.equals("cf")) {
                property = "fr";
            } else if (property.equals("xl")) {
                property = "es";
            }
            int selectedLocaleIndex = -1;

            // Starts at 0, so when no name shares the first two characters the first locale is
            // chosen.
            int matchingLocaleIndex = 0;
            for (int i = 0; i < localeNames.length; i++) {
                String baseLocale = localeNames[i].toLowerCase();
                if (baseLocale.equals(property)) {
                    selectedLocaleIndex = i;
                    break;
                }

                if (baseLocale.startsWith(property.substring(0, 2))) {
                    matchingLocaleIndex = i;
                }
            }
            // without an exact match, fall back to the last locale sharing the language prefix
            if (selectedLocaleIndex < 0) {
                selectedLocaleIndex = matchingLocaleIndex;
            }
            localeIndex = selectedLocaleIndex;
        } else {
            localeIndex = 0;
        }
    }
	
    /**
     * Column of the short[] tables that getStringAtIndex reads; it must stay within 0 to 8, the
     * table length, or the lookup throws.
     */
    private static int currentIndex = 0;
    
	/**
	 * The choice applies to every later table lookup by any caller.
	 */
	public static void setCurrentIndex(String key, int index) {
		currentIndex = index;
	}
    /**
     * Holds each loaded string at its id; null until the first getFormattedString call.
     */
    private static String[] strings = null;
    
    /**
     * When the stream supports marks, it is rewound with reset and kept open. Otherwise, or if
     * reset fails, it is closed and set to null so the next read reopens the resource. Close
     * errors are ignored, and a null stream is left as it is.
     */
    private static void closeResource() {
        if (resourceStream != null) {
            try {
                if (resourceStream.markSupported()) {
                    try {
                        resourceStream.reset();
                        return;
                    } catch (IOException ioError) {
                    }
                }
                resourceStream.close();
            } catch (IOException e) {
            }
            resourceStream = null;
        }
    }
    
    /**
     * Reads the resource in two passes. The header has three single bytes (flags, section count,
     * locale count), then one int offset per locale; the loop reads localeIndex + 1 of them and
     * keeps the last, so headerOffset is the chosen locale's offset. After skipping there, the
     * section offsets are read. Each section is then reached by skipping from a reopened or
     * rewound stream. Strings from all sections go into one array in order, so an id is a string's
     * position across all sections.
     */
    private static String loadStrings(int packageIndex) {
        // Allocated before any read, so even a failed load leaves a non-null array and
        // getFormattedString does not call loadStrings again; ids that were not read stay null.
        // The size 296 covers the largest table id, 295.
        strings = new String[296];
        String systemEmergencyString = "NoLang";
       
        try {
        	if (resourceStream == null) {
				InputStream iStream = localeNames.getClass().getResourceAsStream("/email.lng");
				resourceStream = iStream == null ? null : new DataInputStream(iStream);
			}
            if (resourceStream != null) {
                int streamPosition = 0;
                int headerFlags = resourceStream.readByte();
                int swQuantity = resourceStream.readByte();
                int locQuantity = resourceStream.readByte();
                streamPosition += 3;

                int headerOffset = 0;
                if (localeIndex < locQuantity) {
                    for (int idx = 0; idx <= localeIndex; idx++) {
                        headerOffset = resourceStream.readInt();
                        streamPosition += 4;
                    }

                    // streamPosition counts the 3 header bytes and the 4 bytes of each offset
                    // read, so the skip lands on headerOffset. Example: with localeIndex 0, 7
                    // bytes have been read, and an offset of 40 skips 33.
                    resourceStream.skip(headerOffset - streamPosition);
                    int[] swOffset = new int[swQuantity];
                    for (int idx = 0; idx < swQuantity; idx++) {
                        swOffset[idx] = resourceStream.readInt();
                    }
                    // Each section offset below is skipped from the stream as closeResource leaves
                    // it; when the stream was closed, a new one is opened from the start of the
                    // resource.
                    closeResource();

                    int stringPosition = 0;
                    for (int idx = 0; idx < swQuantity; idx++) {
                    	// Reopens the resource when the previous closeResource call closed the
                    	// stream instead of rewinding it.
                    	if (resourceStream == null) {
            				InputStream iStream = localeNames.getClass().getResourceAsStream("/email.lng");
            				resourceStream = new DataInputStream(iStream);
            			}
                        resourceStream.skip(swOffset[idx]);

                        // itemOffset tracks the absolute position: section start, plus 1 count
                        // byte, plus 4 size bytes, plus 4 per item offset. Example: a section at
                        // 100 with 2 items reaches 113, and an iHdrSize of 120 makes the skip 7,
                        // landing on the string count.
                        int itemOffset = swOffset[idx];
                        int itemQuantity = resourceStream.readByte();
                        itemOffset++;
                        int iHdrSize = resourceStream.readInt();
                        itemOffset += 4;
                        int[] iOffset = new int[itemQuantity];
                        for (int jdx = 0; jdx < itemQuantity; jdx++) {
                            iOffset[jdx] = resourceStream.readInt();
                            itemOffset += 4;
                        }
                        resourceStream.skip(iHdrSize - itemOffset);
                        // The count of UTF strings that follow in this section.
                        int subMessageQuantity = resourceStream.readShort();

                        // stringPosition is not reset per section, so each section's strings
                        // follow those of the one before. A total above 296 throws, which ends the
                        // load with the strings stored so far.
                        for (int mdx = 0; mdx < subMessageQuantity; mdx++) {
                            String msgText = resourceStream.readUTF();
                            strings[stringPosition] = msgText;
                            stringPosition++;
                        }
                        closeResource();
                    }

                } else {
                    // A localeIndex not below the header's locale count loads nothing, and the
                    // method returns null instead of "NoLang".
                    systemEmergencyString = null;
                    closeResource();
                } 
            } else {
                closeResource();
            } 
        } catch (Exception e) {
        } finally {
            // Any exception ends the load with the strings read so far kept; in every case this
            // rewinds or closes the stream.
            closeResource();
        } 

        return systemEmergencyString;
    }
    
    /**
     * A Short key is taken as a direct id. Any other key is cast to short[] and read at the
     * current column, so a key of another type throws ClassCastException.
     */
    public static synchronized String getStringFor(Object key) {
        if (key instanceof Short) {
            return getFormattedString(((Short) key).shortValue(), null);
        }
        return getStringAtIndex((short[]) key, null);
    }


    public static synchronized String getString(short[] idCandidates) {
        return getStringAtIndex(idCandidates, null);
    }


    /**
     * Takes one column of a nine-entry table and formats the id found there with no substitutions.
     * Example: codeTableI2 gives id 231 at column 3, 232 at column 4, and 0 at column 7 or 8.
     */
    private static synchronized String getStringAtIndex(short[] stringIds, String[] substitutions) {
        int index = stringIds[currentIndex];
        return getFormattedString(index, null);
    }
    
    public static synchronized String getString(int stringId) {
        return getFormattedString(stringId, null);
    }
    
	/**
	 * Loads the strings on first use, then returns the text at stringID after placeholder
	 * substitution; an id with no loaded text gives "NoLang". Ids must lie in 0 to 295, the array
	 * bounds. With one substitution every "%U" is replaced; with several, each "%iU" is replaced
	 * by the i-th value, so {"Ann", "Bo"} turns "%0U to %1U" into "Ann to Bo".
	 */
	public static synchronized String getFormattedString(int stringID, String[] substitutions) {
		if (strings == null) {
			loadStrings(-2);
		}

		String str = strings[stringID];
		String myStr = null;

		if (str != null) {
			String workString = str;

			if (substitutions != null) {
				// A one-element array uses only the plain "%U" form, so a "%0U" in the text is
				// left untouched in that case.
				if (substitutions.length == 1) {
					workString = replaceAll(workString, "%U", substitutions[0]);
				} else {
					for (int i = 0; i < substitutions.length; i++) {
						workString = replaceAll(workString, "%" + i + "U", substitutions[i]);
					}
				}
			}

			myStr = workString;
		} else {
			return "NoLang";
		}

		return myStr;
	}
	
	// rows 7 and 8 stay all zero
	private static int[][] buildPalettes() {
	    // Rows 0 to 6 and 9 are replaced by 46-entry literals. Rows 0 and 5 are equal, and rows 4
	    // and 6 are equal and differ from row 0 only at entry 36.
	    int[][] p = new int[10][46];

	    p[0] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 1586064, 16777215, 13750737, 128, 0,
	        14674679, 11184810, 1586064, 16777215, 16777215, 1586064, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 3355443, 255, 2105504, 1586064,
	        16777215, 20098, 20098, 5000268, 16777215, 16777215, 14214387, 14737632, 0, 2509866,
	        9211020, 15819813, 16244653, 13750737, 128, 0,
	    };

	    p[1] = new int[] {
	        16777215, 0, 0, 14214891, 13755113, 11329000, 16777215, 13750737, 128, 0,
	        14674679, 11184810, 11329000, 0, 16777215, 11329000, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 0, 255, 2105504, 11329000,
	        16777215, 4895164, 4895164, 5000268, 0, 14980, 31677, 14737632, 0, 2509866,
	        9211020, 15201527, 15201527, 13750737, 128, 0,
	    };

	    p[2] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 16771975, 0, 13750737, 128, 0,
	        16777215, 11184810, 7810702, 16777215, 16777215, 7810702, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 3355443, 255, 2105504, 16771975,
	        16777215, 16764416, 16427337, 16427337, 0, 16777215, 12830149, 14737632, 0, 2509866,
	        9211020, 12953289, 13816530, 13750737, 128, 0,
	    };

	    p[3] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 16358156, 16777215, 0, 16777215, 0,
	        14674679, 11184810, 16358156, 0, 16777215, 16358156, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 0, 255, 2105504, 16766609,
	        16777215, 16358156, 16358156, 16358156, 0, 531563, 531563, 14737632, 0, 2509866,
	        9211020, 13816530, 13816530, 13750737, 128, 0,
	    };

	    p[4] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 1586064, 16777215, 13750737, 128, 0,
	        14674679, 11184810, 1586064, 16777215, 16777215, 1586064, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 3355443, 255, 2105504, 1586064,
	        16777215, 20098, 20098, 5000268, 16777215, 16777215, 12830149, 14737632, 0, 2509866,
	        9211020, 15819813, 16244653, 13750737, 128, 0,
	    };

	    p[5] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 1586064, 16777215, 13750737, 128, 0,
	        14674679, 11184810, 1586064, 16777215, 16777215, 1586064, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 3355443, 255, 2105504, 1586064,
	        16777215, 20098, 20098, 5000268, 16777215, 16777215, 14214387, 14737632, 0, 2509866,
	        9211020, 15819813, 16244653, 13750737, 128, 0,
	    };

	    p[6] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 1586064, 16777215, 13750737, 128, 0,
	        14674679, 11184810, 1586064, 16777215, 16777215, 1586064, 16711680, 16777215, 0, 0,
	        10855845, 14737632, 65280, 0, 0, 0, 3355443, 255, 2105504, 1586064,
	        16777215, 20098, 20098, 5000268, 16777215, 16777215, 12830149, 14737632, 0, 2509866,
	        9211020, 15819813, 16244653, 13750737, 128, 0,
	    };

	    p[9] = new int[] {
	        16777215, 0, 0, 14737632, 10855845, 2105599, 16777215, 14737632, 128, 0,
	        16777215, 11184810, 10855845, 16777215, 16777215, 2105488, 2105599, 16777215, 0, 0,
	        0, 14737632, 65280, 0, 0, 0, 3355443, 255, 2105504, 16220443,
	        16777215, 15356422, 14255412, 5000268, 16777215, 531563, 531563, 14737632, 0, 2509866,
	        0, 0, 16777215, 14737632, 128, 0,
	    };

	    return p;
	}
	/**
	 * Starts at row 9; getColor reads this row, so setPalette changes every later color lookup.
	 */
	private static int paletteIndex = 9; 
	/**
	 * Built on the first getColor call and kept for all later ones.
	 */
	private static int[][] palettes = null;

	/**
	 * A negative index selects row 9; any other index is stored as given, and getColor then throws
	 * for 10 or more. paletteIndex is set before MenuScreen.loadColors runs, so any getColor call
	 * it makes reads the new row. For 2, 3, 7 and 8 the menu's modal flag is also turned on;
	 * nothing here turns it off.
	 */
	public static void setPalette(int index) {
		if (index < 0) {
			index = 9; 
		}
		paletteIndex = index;
		MenuScreen.loadColors();
		if ((index == 3) || (index == 8) || (index == 7) || (index == 2)) {
			MenuScreen.setModalActive(true);
		}
	}
	
	/**
	 * The entry index must be 0 to 45, the row length; rows 7 and 8 give 0 for every entry.
	 */
	public static int getColor(int index) {
	    if (palettes == null) {
	        palettes = buildPalettes();
	    }
	    return palettes[paletteIndex][index];
	}
}
