/*
 * Reads the wrapped input line by line, runs each line through the Replacer, and serves the result
 * plus a newline over as many read calls as the caller's buffer sizes need, holding one line at a
 * time.
 */
package se.dradedex.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.Replacer;

/**
 * A Reader that replaces parts of the text.
 *
 */
public class ReplacingReader extends Reader implements Closeable, AutoCloseable, Readable {

  private BufferedReader input;
  private final Replacer replacer = new Replacer();
  private char[] buf;
  private int bufPos;

  public ReplacingReader(Map<String, String> mapping, Reader input) throws IOException {

    this.input = new BufferedReader(input);

    for (Map.Entry<String, String> e: mapping.entrySet()) {
      replacer.add(e.getKey(), e.getValue());
    }
  }

  public ReplacingReader(Reader input) throws IOException {

    this.input = new BufferedReader(input);
  }

  public ReplacingReader(String search, String replace, Reader input) throws IOException {

    this.input = new BufferedReader(input);
    replacer.add(search, replace);
  }

  private static Map<String, String> createMap(String search, String replace) {

      Map<String, String> m = new HashMap<String, String>();
      m.put(search, replace);
      return m;
  }

  /** Returns this reader for chaining. */
  public ReplacingReader replace(String search, String replace) {

    replacer.add(search, replace);
    return this;
  }

  @Override
  public void close() throws IOException {
    input.close();
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (buf == null) {
      // Replacements never span lines, since the Replacer sees one line at a time with its
      // terminator already removed by readLine.
      String line = input.readLine();
      if (line == null) {
        return -1;
      }
      line = replacer.replace(line);
      char[] tmpBuf = line.toCharArray();
      buf = new char[tmpBuf.length + 1];
      System.arraycopy(tmpBuf, 0, buf, 0, tmpBuf.length);
      // Every line, including a last one that had no terminator, ends with a single newline, so
      // \r\n input comes out as \n.
      buf[buf.length-1] = '\n';
      bufPos = 0;
    }
    // The line ab becomes three chars with its newline. Read with len 2 returns 2, and the next
    // call returns the last 1 and clears buf so the following call reads a new line.
    int count = Math.min(len, buf.length - bufPos);
    System.arraycopy(buf, bufPos, cbuf, off, count);
    bufPos += count;
    if (bufPos == buf.length) {
      buf = null;
      bufPos = 0;
    }
    return count;
  }
}
