/*
 * Feeds a fixed two-part firmware-update XML to UpdatePartConfig through an in-memory stream, then
 * checks the part ids, descriptions, maximum sizes, backup flags and file checks it reports.
 */
package com.actions.ibluz.ota.updater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdatePartConfigTest {

    /**
     * The boot part gives its size in hex and the system part in decimal, so both number forms get
     * read.
     */
    private static final String XML = "<firmwareupdate version=\"1\">"
            + "<part desc=\"boot\" id=\"0\"><param needbackup=\"1\" size=\"0x1000\"/><sub name=\"boot.bin\"/></part>"
            + "<part desc=\"system\" id=\"16\"><param needbackup=\"0\" size=\"8192\"/>"
            + "<sub name=\"sys.bin\"/><sub name=\"sys.FW\"/></part>"
            + "</firmwareupdate>";

    @Test
    public void readsTheInlinePartListAndChecksFileParts() throws Exception {
        UpdatePartConfig config = new UpdatePartConfig(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));

        assertEquals(Arrays.asList(0, 16), config.getValidPartIds());
        assertEquals("system", config.getPartDescriptionById(16));
        // 0x1000 is 4096, the boot part's maximum.
        assertEquals(4096, config.getPartMaxSize(0));
        assertTrue(config.getPartNeedBackUp(0));
        assertFalse(config.getPartNeedBackUp(16));
        assertTrue(config.isValidFilePartSize(0, 4095));
        // A file exactly at the maximum is expected to fail, while one byte under, 4095, passes.
        assertFalse(config.isValidFilePartSize(0, 4096));
        // The system part lists sys.FW, and a lowercase .fw name is expected to pass while .txt is
        // not.
        assertTrue(config.isValidFilePartFileName(16, "update.fw"));
        assertFalse(config.isValidFilePartFileName(16, "update.txt"));
    }
}
