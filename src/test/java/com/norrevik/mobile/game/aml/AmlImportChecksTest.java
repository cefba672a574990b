package com.norrevik.mobile.game.aml;

import static com.norrevik.mobile.game.aml.AmlTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AmlImportChecksTest {
    @Test
    public void aModWithALargeBssIsAValidElf() {
        assertTrue(AmlElfInspector.inspect(mod("large-bss.so"), "arm64-v8a").externalCompatible());
    }

    @Test
    public void preparingASoReportsTheSizeOfTheSelectedFile() throws Exception {
        arm64Device();
        AmlModImporter importer = new AmlModImporter(context(), new AmlModRepository(context()));
        AmlModImporter.PreparedImport prepared = importer.prepare(
                offered(mod("v1.so"), "libtestmod.so"), new AtomicBoolean(), phase -> { });
        assertEquals(mod("v1.so").length(), prepared.selectedSize);
    }
}
