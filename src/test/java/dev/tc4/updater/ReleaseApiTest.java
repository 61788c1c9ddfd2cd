/*
 * Checks two things. ReleaseApi.snapshot builds the release catalog from what the shared Fixture
 * publishes, and its testing release depends on the second argument. ManualLink.ordered sorts
 * manual download pages by host. The catalog test also shows that one bad field in any published
 * release makes the whole snapshot throw rather than drop that release.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.*;

import dev.tc4.download.ManualLink;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseApiTest {
    @TempDir Path dir;

    @Test
    void catalogDropsTestingUnlessAskedAndRefusesAnyInvalidRelease() throws IOException {
        try (Fixture f = new Fixture(dir)) {
            // From how publish is used in these tests, its second and third arguments are the
            // stable and testing releases, so alpha gets stable 1.0 and testing 1.1-beta.
            f.publish("alpha", f.release("alpha", "1.0"), f.release("alpha", "1.1-beta"));
            ReleaseApi api = new ReleaseApi();
            assertNull(api.snapshot("default", false).releases().get("alpha").testing());
            assertEquals("1.1-beta", api.snapshot("default", true).releases().get("alpha").testing().version());
            // Each pair overwrites one field of an otherwise valid beta release: a filename that
            // climbs out of its folder, or a sha256 far shorter than 64 hex digits. Beta is
            // republished on each pass, so only that one field differs.
            for (String[] bad : new String[][] {{"filename", "../x.jar"}, {"sha256", "abc"}}) {
                var release = f.release("beta", "1.0");
                release.put(bad[0], bad[1]);
                f.publish("beta", release, null);
                // The third argument of assertThrows names the failing field in the message; the
                // bad beta release makes the call throw even though alpha is still valid.
                assertThrows(IOException.class, () -> api.snapshot("default", true), bad[0]);
            }
        }
    }

    @Test
    void manualLinksPutChinesePagesFirstOnlyForChinese() {
        List<ManualLink> links = List.of(link("a.cn"), link("b.org"), link("c.cn"), link("d.com"));
        // With the flag true the .cn hosts move to the front. The order within each group is kept:
        // a before c, and b before d.
        assertEquals(List.of(link("a.cn"), link("c.cn"), link("b.org"), link("d.com")), ManualLink.ordered(links, true));
        // With the flag false the same two groups swap places, and each group still keeps its
        // input order.
        assertEquals(List.of(link("b.org"), link("d.com"), link("a.cn"), link("c.cn")), ManualLink.ordered(links, false));
    }

    private static ManualLink link(String host) {
        return new ManualLink("page", URI.create("https://" + host + "/"));
    }
}
