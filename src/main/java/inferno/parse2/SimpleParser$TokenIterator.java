/*
 * Walks a list of string tokens with a cursor, converting each consumed token to the requested
 * type. Both fields are public, so callers may read the list or move tix directly; rewind steps
 * the cursor back.
 */
package inferno.parse2;

import java.util.Arrays;
import java.util.List;

class SimpleParser$TokenIterator
{
  public final List<String> tokens;
  public int tix;

  public SimpleParser$TokenIterator(String[] inTokens)
  {
    this(Arrays.asList(inTokens), 0);
  }

  public SimpleParser$TokenIterator(String[] inTokens, int inTix) {
    this(Arrays.asList(inTokens), inTix);
  }

  public SimpleParser$TokenIterator(List<String> inTokens) {
    this(inTokens, 0);
  }

  public SimpleParser$TokenIterator(List<String> inTokens, int inTix) {
    this.tokens = inTokens;
    this.tix = inTix;
  }

  public String curr() {
    return this.tokens.get(this.tix);
  }

  /**
   * Returns the token at tix, then advances the cursor. Past the end, List.get throws
   * IndexOutOfBoundsException.
   */
  public String next() { return this.tokens.get(this.tix++); }


  public int nextInt()
  {
    return Integer.parseInt(next());
  }

  public double nextDouble() { return Double.parseDouble(next()); }


  public float nextFloat()
  {
    return Float.parseFloat(next());
  }

  public long nextLong() { return Long.parseLong(next()); }


  /**
   * Any text other than "true", ignoring case, gives false rather than an error.
   */
  public boolean nextBoolean()
  {
    return Boolean.parseBoolean(next());
  }

  public boolean hasMore() { return this.tix < this.tokens.size(); }


  public int getRemaining()
  {
    return this.tokens.size() - this.tix;
  }

  /**
   * There is no bounds check, so rewinding past zero leaves tix negative and the next curr throws.
   */
  public void rewind(int nTokens) { this.tix -= nTokens; }
}
