/*
 * Cursor over a token list used to parse command arguments. tix is the index of the next token.
 */
package prilenor;

import java.util.Arrays;
import java.util.List;

class Api$TokenIterator {
    public final List<String> tokens;
    public int tix;
    public Api$TokenIterator(String[] tokens) {
        this(Arrays.asList(tokens), 0);
    }

    public Api$TokenIterator(String[] tokens, int tix) {
        this(Arrays.asList(tokens), tix);
    }

    public Api$TokenIterator(List<String> tokens) {
        this(tokens, 0);
    }

    public Api$TokenIterator(List<String> tokens, int tix) {
        this.tokens = tokens;
        this.tix = tix;
    }

    /**
     * Past the end this throws IndexOutOfBoundsException from the list.
     */
    public String next() {
        return tokens.get(tix++);
    }

    /**
     * When parsing fails, the token has already been consumed. Callers use rewind(1) to read it
     * again as text.
     */
    public int nextInt() throws NumberFormatException {
        return Integer.parseInt(next());
    }

    public double nextDouble() throws NumberFormatException {
        return Double.parseDouble(next());
    }

    public boolean hasMore() {
        return tix < tokens.size();
    }

    public int getRemaining() {
        return tokens.size()-tix;
    }

    /**
     * There is no bound check, so rewinding below zero makes the next call to next() throw.
     */
    public void rewind(int amount) {
        tix -= amount;
    }
}
