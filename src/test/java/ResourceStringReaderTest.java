/*
 * Checks that readStringArray sizes its array from the count in the resource, leaves entries with
 * no text null, and returns null when the resource is missing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceStringReaderTest {
    @Test
    public void theCountSizesTheArrayAndAMissingResourceGivesNull() {
        ResourceStringReader reader = new ResourceStringReader();
        assertArrayEquals(new String[] {"one", null, null}, reader.readStringArray("/three.lang"));
        assertNull(reader.readStringArray("/missing.lang"));
    }
}
