/*
 * Checks that decoding turns %25 into a literal percent that is not decoded again, and + into a
 * space.
 */
package ice.protolite.jam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LJamURLDecoderTest {
    @Test public void decodedPercentIsNotDecodedAgain() {
        assertEquals("http://h/a%41 b", LJamURLDecoder.decode("http%3A%2F%2Fh%2Fa%2541+b"));
    }
}
