/*
 * Checks that throwUnchecked throws the very Fault instance it is given, a checked exception,
 * rather than returning normally; the scope passed is null.
 */
package app.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import T.Fault;

public class SneakyThrowerTest {

    @Test
    public void checkedFaultEscapesUnchanged() {
        Fault fault = new Fault("checked");
        try {
            new SneakyThrower().throwUnchecked(fault, null);
            fail("returned normally");
        } catch (Exception e) {
            assertSame(fault, e);
        }
    }
}
