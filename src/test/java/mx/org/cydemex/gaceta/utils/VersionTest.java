package mx.org.cydemex.gaceta.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mx.org.cydemex.gaceta.MainApplication;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesAsTheUpgradeAndTheJsBridgeNeedIt() {
        // JsApiMediator: partial input only for a bridge above 1.0.
        assertTrue(Version.fromString("1.1").compareTo(new Version(1, 0)) > 0);
        assertEquals(0, Version.fromString("1.0").compareTo(new Version(1, 0)));
        // A missing minor part counts as 0.
        assertEquals(0, Version.fromString("1").compareTo(new Version(1, 0)));
        // UpgradeHelper: 31.2 gets both steps, 31.3.5 only the second; parts are numbers, not text.
        assertTrue(Version.fromString("31.2").compareTo(new Version(31, 3)) < 0);
        // The third part makes 31.3.5 greater than 31.3, which equals 31.3.0.
        assertTrue(Version.fromString("31.3.5").compareTo(new Version(31, 3)) > 0);
        assertTrue(Version.fromString("31.3.5").compareTo(new Version(31, 4)) < 0);
        // Parts compare as numbers: 10 > 9, although as text "1.10" sorts before "1.9".
        assertTrue(Version.fromString("1.10").compareTo(Version.fromString("1.9")) > 0);
        // The major part decides before any later part.
        assertTrue(new Version(2, 0).compareTo(new Version(1, 99, 99)) > 0);
    }

    @Test
    public void readsWhatItWritesAndForgivesWhatItCannotRead() throws Exception {
        // The viewer version is stored in the preferences as text and read back.
        assertEquals("32.2.0", MainApplication.VIEWER_VERSION.toString());
        assertEquals(MainApplication.VIEWER_VERSION, Version.fromString(MainApplication.VIEWER_VERSION.toString()));
        assertEquals(new Version(1, 7, 0), new Version(1, 7));
        // Equal versions hash alike, whether the zero patch is written or left out.
        assertEquals(new Version(1, 7).hashCode(), Version.fromString("1.7.0").hashCode());
        // The default of the preferences, and a bridge version that is not a number.
        assertEquals(new Version(0, 0, 0), Version.fromString("0.0.0"));
        // Text that does not parse gives 0.0.0 instead of throwing.
        assertEquals(new Version(0, 0, 0), Version.fromString("beta"));
        // The surrounding spaces and the part that is not a number still leave the 2.
        assertEquals(new Version(2, 0, 0), Version.fromString(" 2.x "));
        // Folio versions are stored as serialized blobs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new Version(1, 7, 3));
        out.close();
        // The round trip has to give a Version equal to the one written.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new Version(1, 7, 3), read);
    }
}
