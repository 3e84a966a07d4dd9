package example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the example as the README's command does.
 */
public class TenantActivationExampleTest {

    /**
     * The activation the example drives ends with the tenant ACTIVE and its transaction SUCCESS.
     */
    @Test
    public void testActivationEndsActive() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured in memory and restored in finally, so later tests still print even if
        // main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            TenantActivationExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Only the closing line decides; the whole output is the failure message.
        Assert.assertTrue(printed.toString(), printed.toString().trim()
                .endsWith("Tenant Acme Corp: ACTIVE; transaction: SUCCESS"));
    }
}
