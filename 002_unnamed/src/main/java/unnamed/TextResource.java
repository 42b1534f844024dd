package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public abstract class TextResource extends BaseTable {

	private int[] begEndIndices;

	/**
	 * Given an index, look at the section table referenced by
	 * begTable to determine an offset. This offset, as well as the array
	 * passed to the method, determine which attribute of text to return.
	 */
	public final char [] getEntry(final int index, final char[][] text, final int begTable) {
	 	char [] message = null;

	 	/*
	 	*	If there were no begin and end.. indices, we would
	 	*	still have to count all the way to this index.  Instead,
	 	*	we grab the first and read linearly only between that.
	 	*/
	 	if ((begTable << 1) < begEndIndices.length) {
	 		// begEndIndices holds a begin and end pair per section; the global index becomes an
	 		// offset into the loaded section, e.g. a section beginning at 40 maps index 43 to
	 		// text[3].
	 		final int inTextIndex = index - begEndIndices[begTable << 1];
	 		if (inTextIndex >= 0 && inTextIndex < text.length && (message = text[inTextIndex]) != null)
	 			if (message.length == 0) message = null;
	 		}
	 	// Out-of-range, null and empty entries all get the same placeholder.
	 	if (message == null || message.length == 0) message = "!MTF!".toCharArray();		// missing text String
	 	return message;
	 }
	 	 /*
	 	  * Loads only one section of the file.
	 	  */
		public final char[][] loadSection(final String fileName, final int section) {
			char [][] data = null;
			String uiStr = null;
			try {
					DataInputStream stream = JarResources.openStream(fileName);
					try {
						// File header: a short section count, then a begin and end int for each
						// section.
						final int numOfSections = (stream.readShort()) << 1;
						begEndIndices = new int[numOfSections];
						// Read start and end locations of all text index sections
						for (int i = 0; i < begEndIndices.length; ++i) begEndIndices[i] = stream.readInt();
						// The array holds end - begin entries, only the requested section.
						data = new char[begEndIndices[(section << 1) + 1] - begEndIndices[section << 1]][];
						// Iterate until you get to the data, then store it in a char[]
						int j = 0;
						// We want to load contents between the following indices
						for (int i = 0; (uiStr = stream.readUTF()) != null; ++i) {
								if (i >= begEndIndices[section << 1] && i < begEndIndices[(section << 1) + 1])
									data[j++] = uiStr.toCharArray();
								}
					}
					finally {
						stream.close();
					}
					}
			catch (Exception e) { } // Fail silently					
				return (data);
		 }
	/*
	 *	Parameterize a list of char arrays by injecting strings.
	 *	Codes indicated by $0..$9, mapped onto array funArgs.
	 *	So $1 will go to funArgs[1].
	 */
	public static char[][] formatText(final TextMeasure m, char[] text, final int maxWidth, final char[][] funArgs) {
		if (funArgs != null && funArgs.length > 0) {
			boolean dollar = false;
			final int textLength = text.length;
			final StringBuffer sb = new StringBuffer();
			int start = 0;
			for (int i = 0; i < textLength; ++i) {
				final char c = text[i];
				if (c == '$') dollar = true;
				else {
					// A '$' followed by a digit below funArgs.length is replaced; len excludes the
					// '$', e.g. "a$1b" with funArgs[1] = "X" gives "aXb".
					if (dollar && (c >= '0' && c <= '9') && (c - '0') < funArgs.length) {
						final int len =  i - 1 - start;
						if (text.length != 0) sb.append(text, start, len);
						final char [] str = funArgs[c - '0'];
						if (str.length != 0) sb.append(str, 0, str.length);
						start = i + 1;
						dollar = false;
						}
					}

				}
			final int len = textLength - start;
			if (text.length != 0) sb.append(text, start, len);
			text = new char [sb.length()];
			if (sb.length() != 0) sb.getChars(0, sb.length(), text, 0);
			}
		int wordBegin = 0;					// Beginning offset of the current word in text array

		int lastSpace = 0;					// Offset of the last space in text
		int lastSpaceBuff = 0;				// Position of last space char in buff
		int c;								// Var to hold current character
		final int length = text.length;					// Length of the text array
		boolean wrap;						// Do we wrap?
		final Vector parr = new Vector(10);				// Vector to store line breaks
		
		// Empty text yields one empty line.
		if (text.length == 0) parr.addElement(text);
		else {
			StringBuffer buff = new StringBuffer();
			for (int p = 0; p < length; p++) {
				c = text[p];
				
				wrap = false;
				// Break on newline, too.
				//  {SOFT HYPHEN - Invisible except when used at line wrap.}
				if (c != '\n' && c != '\u00ad' && c != '\u0082' && c != '\u0082') {
					buff.append((char)c);
					}
				
				// A word ends at a space, a newline or the last character; a trailing space is not
				// measured.
				if (c == ' ' || p == length - 1 || c == '\n') {
					// At the beginning of a word
					// How long is this word?
					int wordLength = buff.length();
					// Only conjure up the destination buffer. No decorations!
					if (c == ' ') wordLength --;
					final char word[] = new char[wordLength];
					if (wordLength != 0) buff.getChars(0, wordLength, word, 0);
					int width = m.charsWidth(word, 0, word.length);
					if (width > maxWidth) {	// exceeds so pull the words
						// With no earlier space on this line the word itself must be split: first
						// at a soft hyphen that fits, adding '-', else character by character.
						if (lastSpace == 0) {	// Line without whitespace
							// Did the last word have a soft-hyphen
							int letterCounter = 0;
							boolean bLetterhyphened = false;
							for (int y = 0; y < p - wordBegin - lastSpace; y++) {
								if (text[p - y] == '\u00ad' ||
									text[p - y] == '\u0082' ||
									text[p - y] == '\u0082') {
									if (text[p - y] == '\u00ad') {
										// Test without the previous word to see if
										// is still gets too long.
										char [] dash = {'-'};
										int dashWidth = m.charsWidth(dash, 0, dash.length);
										width = m.charsWidth(word, 0, buff.length() - letterCounter);;
										if (width <= maxWidth - dashWidth) {
											buff.delete(buff.length() - letterCounter, buff.length());
											// Add a hyphen.
											// Append the rest of the word to the next line
											buff.append('-');
											bLetterhyphened = true;
											// Moving p back makes the rest of the word be scanned
											// again onto the next line.
											p = p - y;
											break;
											}
										}
									else {
										// Test without the previous word to see if
										// is still gets too long.
										width = m.charsWidth(word, 0, buff.length() - letterCounter);
										if (width <= maxWidth) {
											buff.delete(buff.length() - letterCounter, buff.length());
											bLetterhyphened = true;
											p = p - y;
											break;
											}
										}

									}
								else letterCounter++;
							}						
							
							if (!bLetterhyphened){
								// We can't fit the last word on the line
								// Do a search inside the word for the best fit
								int ww;
								for (ww = lastSpace; ww < (buff.length()-lastSpaceBuff-1); ++ww) {
									int splitwidth = m.charsWidth(word, 0, ww);
									if (splitwidth > maxWidth) {
										// trim the last character
										buff.delete(ww - 1, p - wordBegin + 1);

										// All characters before splitpos are
										// part of data
										int splitpos = wordBegin + (ww - 1) - 1;
										p = splitpos;
									}
								}
							
							}
							} else {
							// Lop the offending  word off the buffer
							buff.delete(lastSpaceBuff, buff.length());
							// Take the end of the previous line to be the
							//  last space on the line.
							p = lastSpace;
						}
						wrap = true;
					} else if ((p != length - 1) && (c != '\n')) {
						// Line can still haul on.
						lastSpace = p;
						lastSpaceBuff = buff.length() - 1;
					} else wrap = true;
					}
				if (wrap) { // End of the line
					char [] str = new char[buff.length()];
					if (buff.length() != 0) buff.getChars(0, buff.length(), str, 0);
					// Wind the buffer backward
					buff = new StringBuffer();
					parr.addElement(str); 
					lastSpace = 0;
					lastSpaceBuff = 0;
					// The next line starts after p, which may have been moved back above.
					wordBegin = p + 1;
					}	// wrap
				}	// for every char
			}
		// Convert Vector to char [][]
		final char a[][] = new char[parr.size()][];
		for (int i = 0; i < parr.size(); ++i) a[i] = (char []) parr.elementAt(i);
		return a;
		}
}
