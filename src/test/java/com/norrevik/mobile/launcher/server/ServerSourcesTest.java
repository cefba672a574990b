/*
 * Tests of the server list's sources and of the server status query. The first test fetches once
 * from StandInHttpsServer, then makes the catalogue path answer 503 to see the repository fall
 * back to its cache, and, after the cache file is deleted, to its fallback list. The second test
 * queries a SampServerStandIn over UDP on the loopback address, then queries the same port again
 * once the server is closed.
 */
package com.norrevik.mobile.launcher.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norrevik.mobile.stubs.SampServerStandIn;
import com.norrevik.mobile.stubs.StandInHttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServerSourcesTest {

    @Test
    public void catalogueComesFromTheCacheWhenTheHostFailsThenFromTheFallback() throws Exception {
        StandInHttpsServer.start();
        Context context = RuntimeEnvironment.getApplication();
        OfficialServersRepository repository = new OfficialServersRepository(context);
        // This successful fetch leaves launcher/servers-cache.json in the files directory, as the
        // check on its deletion below confirms.
        assertEquals(OfficialServersRepository.Source.REMOTE, repository.fetch().source);
        // From here, requests for the catalogue path get HTTP 503.
        StandInHttpsServer.fail("arquivos.redeexemplo.example", "/launcher/servers.json", 503);
        try {
            OfficialServersRepository.Result cached = repository.fetch();
            assertEquals(OfficialServersRepository.Source.CACHE, cached.source);
            assertEquals("exemplo-rpg", cached.servers.get(0).id);
            // delete returns false if the file is absent, which fails the test here.
            assertTrue(new File(context.getFilesDir(), "launcher/servers-cache.json").delete());
            OfficialServersRepository.Result fallback = repository.fetch();
            assertEquals(OfficialServersRepository.Source.FALLBACK, fallback.source);
            assertEquals("bpg-rpg", fallback.servers.get(0).id);
        } finally {
            // Cleared in finally, so later tests get a working host even when an assertion fails.
            StandInHttpsServer.clearFailures();
        }
    }

    @Test
    public void queryFindsTheStandInOnlineAndNothingWhereNoServerAnswers() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; try-with-resources closes the socket at the end
        // of the block.
        try (SampServerStandIn server = new SampServerStandIn("127.0.0.1", 0, "Servidor de teste", "Freeroam",
                "Português", 5, 100)) {
            port = server.port();
            ServerStatus status = new SampServerQuery().query(new ServerEndpoint("127.0.0.1", port));
            assertTrue(status.online);
            assertEquals("Servidor de teste", status.hostname);
            assertEquals("Freeroam", status.gamemode);
            assertEquals("Português", status.language);
            assertEquals(5, status.players);
            assertEquals(100, status.maxPlayers);
        }
        // The port is now closed, so the query gets no reply and reports offline with the
        // exception's simple class name as its error.
        ServerStatus nothing = new SampServerQuery().query(new ServerEndpoint("127.0.0.1", port));
        assertFalse(nothing.online);
        assertEquals("SocketTimeoutException", nothing.error);
    }
}
