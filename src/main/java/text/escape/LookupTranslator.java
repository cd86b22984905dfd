package text.escape;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

/**
 * Keys are matched greedily, longest first, against String copies of the input.
 */
public class LookupTranslator extends CharSequenceTranslator {

    private final HashMap lookupMap;
    private final int shortestKeyLength;
    private final int longestKeyLength;

    /**
     * Define the lookup table to be used in translation
     *
     * Note that the key to the lookup table is converted to a
     * java.lang.String.
     *
     * @param lookup CharSequence[][] table of size [*][2]
     */
    public LookupTranslator(final CharSequence[]... lookup) {
        lookupMap = new HashMap();
        // With a null or empty table the shortest length stays Integer.MAX_VALUE, so the loop in
        // translate never runs and 0 is always returned.
        int _shortestKeyLength = Integer.MAX_VALUE;
        int _longestKeyLength = 0;
        if (lookup != null) {
            for (final CharSequence[] seq : lookup) {
                // Keys are stored as String because a String never equals another CharSequence
                // type. A duplicate key keeps the last value.
                this.lookupMap.put(seq[0].toString(), seq[1]);
                final int sz = seq[0].length();
                if (sz < _shortestKeyLength) {
                    _shortestKeyLength = sz;
                }
                if (sz > _longestKeyLength) {
                    _longestKeyLength = sz;
                }
            }
        }
        shortestKeyLength = _shortestKeyLength;
        longestKeyLength = _longestKeyLength;
    }

    /** {@inheritDoc} */
    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // check if translation exists for the input at position index
        int max = longestKeyLength;
        // This clamps the match length near the end of the input. With a longest key of 3, a
        // length of 10 and an index of 8, max becomes 2.
        if (index + longestKeyLength > input.length()) {
            max = input.length() - index;
        }
        // implement greedy algorithm by trying maximum match first
        for (int i = max; i >= shortestKeyLength; i--) {
            final CharSequence subSeq = input.subSequence(index, index + i);
            final CharSequence result = (CharSequence)lookupMap.get(subSeq.toString());

            if (result != null) {
                out.write(result.toString());
                return i;
            }
        }
        return 0;
    }
}
