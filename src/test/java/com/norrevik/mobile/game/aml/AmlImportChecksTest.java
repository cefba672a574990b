/*
 * Tests the AML import path below the UI. It covers ELF inspection of unusual but valid mods, the
 * size a prepared .so import reports, and a replacement whose commit fails near its end. That
 * failure must leave nothing that stops the same zip from importing again.
 */
package com.norrevik.mobile.game.aml;

import static com.norrevik.mobile.game.aml.AmlTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AmlImportChecksTest {
    @Test
    public void aModWithALargeBssOrALongSymbolNameIsAValidElf() {
        // Both fixtures, one with a large .bss section and one with a long symbol name, must pass
        // inspection for arm64-v8a.
        assertTrue(AmlElfInspector.inspect(mod("large-bss.so"), "arm64-v8a").externalCompatible());
        assertTrue(AmlElfInspector.inspect(mod("long-symbol.so"), "arm64-v8a").externalCompatible());
    }

    @Test
    public void aReplacementThatFailsAfterThePackageIsKeptLeavesNothingSoTheSameZipImportsOnRetry()
            throws Exception {
        arm64Device();
        AmlModImporter importer = new AmlModImporter(context(), new AmlModRepository(context()));
        // v1 is installed first, so the v2 import below meets an existing mod and REPLACE has
        // something to replace.
        importer.commit(importer.prepare(offered(zipOf(mod("v1.so"), "v1.zip"), "v1.zip"),
                new AtomicBoolean(), phase -> { }), AmlModImporter.ConflictAction.REPLACE);
        Uri v2 = offered(zipOf(mod("v2.so"), "v2.zip"), "v2.zip");
        AmlModImporter.PreparedImport prepared = importer.prepare(v2, new AtomicBoolean(), phase -> { });
        // The preferences cannot be written, as on a failing disk, so revoking the old version's
        // consent fails last.
        File preferences = new File(context().getDataDir(), "shared_prefs");
        File aside = new File(context().getDataDir(), "shared_prefs.aside");
        preferences.mkdirs();
        // Moving the directory aside and putting a plain file at its path makes every later
        // preferences write fail.
        assertTrue(preferences.renameTo(aside) && preferences.createNewFile());
        try {
            importer.commit(prepared, AmlModImporter.ConflictAction.REPLACE);
            // Reaching this line means the commit succeeded despite the unwritable preferences.
            fail();
        } catch (IOException expected) {
        }
        assertTrue(preferences.delete() && aside.renameTo(preferences));
        // After the preferences are restored, a fresh prepare of the same uri must succeed, and
        // the disabled mod file must then hold v2's bytes.
        importer.commit(importer.prepare(v2, new AtomicBoolean(), phase -> { }),
                AmlModImporter.ConflictAction.REPLACE);
        assertEquals(AmlPolicy.sha256(mod("v2.so")),
                AmlPolicy.sha256(new File(modsDir("disabled"), "libtestmod.so")));
    }

    @Test
    public void preparingASoReportsTheSizeOfTheSelectedFile() throws Exception {
        arm64Device();
        AmlModImporter importer = new AmlModImporter(context(), new AmlModRepository(context()));
        AmlModImporter.PreparedImport prepared = importer.prepare(
                offered(mod("v1.so"), "libtestmod.so"), new AtomicBoolean(), phase -> { });
        // For a bare .so, the selected file is the offered file itself.
        assertEquals(mod("v1.so").length(), prepared.selectedSize);
    }
}
