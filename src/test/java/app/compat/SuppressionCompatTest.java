package app.compat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** SuppressionCompat records the suppressed exception on its cause. */
public class SuppressionCompatTest {
    /**
     * Uses an empty anonymous subclass. Afterwards the cause's getSuppressed must hold exactly the
     * one exception.
     */
    @Test
    public void suppressedExceptionIsRecordedOnTheCause() {
        Throwable cause = new IllegalStateException("cause");
        Throwable suppressed = new IllegalArgumentException("suppressed");
        new SuppressionCompat() {
        }.addSuppressed(cause, suppressed);
        assertArrayEquals(new Throwable[]{suppressed}, cause.getSuppressed());
    }
}
