/*
 * Holds a fixed window from beginIndex up to, but not including, endIndex over a larger document
 * string, and answers String-like queries on the text in that window. Only the source file can
 * change later. Line and column lookups map an offset inside the window back to the whole
 * document. replaceSection splices new text into the document and returns a section over the
 * inserted text. Equality and hashing look only at the window's text.
 */
package se.dradedex.tags;

import java.io.File;
import java.util.Objects;

public class Section {

	private final String doc;
	private final String sec;
	private final int beginIndex;
	private final int endIndex;
	private File sourceFile;

	public Section(String doc, int beginIndex, int endIndex, File sourceFile) {
		if (doc == null)
			throw new NullPointerException("Passing null doc");
		this.doc = doc;
		// substring fails on indices outside the document before validate runs.
		this.sec = doc.substring(beginIndex, endIndex);
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.sourceFile = sourceFile;
		validate();
	}

	public Section(String doc, int beginIndex, int endIndex) {
		this(doc, beginIndex, endIndex, null);
	}

	public Section(String doc) {
		this(doc, 0, doc.length());
	}

	/**
	 * The source file is set after delegation, because the delegated constructor passes null.
	 */
	public Section(String doc, File sourceFile) {
		this(doc, 0, doc.length());
		setSourceFile(sourceFile);
	}

	public Section(String doc, int beginIndex) {
		this(doc, beginIndex, doc.length());
	}

	/**
	 * Returns a new section and leaves this one unchanged. For example, doc "abcdef" with window
	 * 2..4 ("cd") and new text "XYZ" gives doc "abXYZef" with window 2..5.
	 */
	Section replaceSection(String newSection) {
		StringBuilder builder = new StringBuilder();
		builder.append(doc, 0, beginIndex);
		builder.append(newSection);
		builder.append(doc, endIndex, doc.length());
		return new Section(builder.toString(), beginIndex, beginIndex + newSection.length(), sourceFile);
	}

	/**
	 * Indices are relative to this section; a section over 10..20 gives subsection(2, 5) over
	 * document indices 12..15.
	 */
	public Section subsection(int beginIndex, int endIndex) {
		if (beginIndex < 0 || beginIndex > length())
			throw new StringIndexOutOfBoundsException("Section beginIndex out of range: " + beginIndex);
		if (endIndex < beginIndex || endIndex > length())
			throw new StringIndexOutOfBoundsException("Section endIndex out of range: " + endIndex);
		return new Section(doc, this.beginIndex + beginIndex, this.beginIndex + endIndex, sourceFile);
	}

	public Section subsection(int beginIndex) {
		return subsection(beginIndex, length());
	}

	public int getSourceLineNumber(int index) {
		int targetIndex = beginIndex + index;
		char[] chars = doc.toCharArray();
		int line = 1;
		for (int i = 0; i < chars.length && i < targetIndex; i++)
			if (chars[i] == '\n') {
				line++;
			}
		return line;
	}

	/**
	 * The column is 1-based. A '\n' or '\r' resets it, so the next character is column 1, and
	 * "\r\n" also resets it only once in effect. For "a\nbc", target 3 ('c') gives column 2.
	 */
	public int getSourceColumn(int index) {
		int targetIndex = beginIndex + index;
		char[] chars = doc.toCharArray();
		int line = 1;
		int col = 1;
		for (int i = 0; i < chars.length && i < targetIndex; i++) {
			if (chars[i] == '\n') {
				line++;
				col = 0;
			} else if (chars[i] == '\r') {
				col = 0;
			}
			col++;
		}
		return col;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public char charAt(int index) {
		return sec.charAt(index);
	}

	public int indexOf(int ch, int fromIndex) {
		return sec.indexOf(ch, fromIndex);
	}

	public int indexOf(String str, int fromIndex) {
		return sec.indexOf(str, fromIndex);
	}

	public boolean startsWith(String prefix, int toffset) {
		return sec.startsWith(prefix, toffset);
	}
	
	@Override public String toString() {
		return sec;
	}

	@Override public int hashCode() {
		return sec.hashCode();
	}

	/**
	 * Document, positions and source file are ignored, so sections with the same text are equal.
	 */
	@Override public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Section other = (Section) obj;
		if (!Objects.equals(this.sec, other.sec))
			return false;
		return true;
	}

	public int length() {
		return sec.length();
	}

	private void validate() {
		if (beginIndex < 0 || beginIndex > doc.length())
			throw new StringIndexOutOfBoundsException("Section beginIndex out of range: " + beginIndex);
		if (endIndex < beginIndex || endIndex > doc.length())
			throw new StringIndexOutOfBoundsException("Section endIndex out of range: " + endIndex);
	}
}
