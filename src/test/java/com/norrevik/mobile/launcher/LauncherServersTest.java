/*
 * Exercises the launcher's server screens against local servers: an HTTPS server started once per
 * class and, in the favourite test, a SampServerStandIn. Each test builds a fresh LauncherActivity
 * after recording legal acceptance and a nickname, and finishes it afterwards. Results arrive
 * through the main looper, so assertions go through waitFor, which drains the looper and polls a
 * condition. list() and rowText() read the server list's rows by position, and save() fills and
 * submits whichever favourite dialog is showing.
 */
package com.norrevik.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norrevik.mobile.R;
import com.norrevik.mobile.launcher.legal.LegalAcceptanceStore;
import com.norrevik.mobile.stubs.SampServerStandIn;
import com.norrevik.mobile.stubs.StandInHttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LauncherServersTest {
    private LauncherActivity activity;

    @BeforeClass
    public static void hosts() throws Exception {
        // Started in @BeforeClass, so every test in the class shares one server instance.
        StandInHttpsServer.start();
    }

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        new LegalAcceptanceStore(context).acceptCurrent(System.currentTimeMillis());
        new LauncherPreferences(context).saveNickname("Jogador");
        // setup() takes the activity through create, start and resume, so its startup work is
        // already under way when each test begins.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The launcher's game-files check outlives a test: what it hands back afterwards is dropped. */
    @After
    public void finishLauncher() {
        activity.finish();
    }

    @Test
    public void officialTabListsTheCatalogue() throws Exception {
        // The two catalogue rows are checked only after the state text reads online, so the wait
        // is on that string rather than on the row count.
        waitFor(() -> text(R.id.servers_state).equals(activity.getString(R.string.launcher_servers_online)));
        assertEquals(2, list().getChildCount());
        assertEquals("Rede Exemplo RPG", rowText(0, 0));
        assertEquals("Rede Exemplo DM", rowText(1, 0));
    }

    @Test
    public void favouriteIsAddedRefusedEditedAndRemovedWithTheSelectionFollowing() throws Exception {
        // Port 0 is passed and the real port is read back through server.port() for every dialog
        // below. The try block closes the server when the test ends.
        try (SampServerStandIn server = new SampServerStandIn("127.0.0.1", 0, "Favorito", "DM", "Português", 3, 50)) {
            String port = Integer.toString(server.port());
            activity.findViewById(R.id.servers_tab_favorites).performClick();
            activity.findViewById(R.id.servers_add).performClick();
            // 70000 is above the 65535 limit, so the save is refused with a toast and the dialog
            // stays open. The next save() finds and reuses that same dialog.
            AlertDialog dialog = save("127.0.0.1", "70000", "Meu servidor");
            assertEquals("Informe uma porta entre 1 e 65535.", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            save("127.0.0.1", port, "Meu servidor");
            // The row's second line fills in once the server answers, here with the 3 of 50
            // players given to the server.
            waitFor(() -> list().getChildCount() == 1 && rowText(0, 1).contains("3/50 jogadores"));
            assertEquals("Meu servidor", rowText(0, 0));

            activity.findViewById(R.id.servers_add).performClick();
            // The same host and port under another name is refused as a duplicate. The dialog
            // stays up, so dismiss() closes it before the row is touched.
            save("127.0.0.1", port, "Outro").dismiss();
            assertEquals(activity.getString(R.string.launcher_server_duplicate), ShadowToast.getTextOfLatestToast());

            // Clicking the row first makes it the selected server, so the rename done through the
            // row's second child can also be checked on the home card.
            list().getChildAt(0).performClick();
            ((ViewGroup) list().getChildAt(0)).getChildAt(1).performClick();
            save("127.0.0.1", port, "Servidor editado");
            waitFor(() -> list().getChildCount() == 1 && rowText(0, 0).equals("Servidor editado"));
            assertEquals("Servidor editado", text(R.id.launcher_selected_server_name));

            ((ViewGroup) list().getChildAt(0)).getChildAt(2).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Removal goes through the row's third child and a confirmation dialog's positive
            // button. The empty-state text marks that the list was rebuilt.
            waitFor(() -> text(R.id.servers_state).equals(activity.getString(R.string.launcher_servers_empty)));
            assertEquals(0, list().getChildCount());
            // With the selected favourite removed, the home card is expected to show the endpoint
            // asserted here instead of the favourite's.
            assertEquals("203.0.113.10:7777", text(R.id.launcher_selected_server_endpoint));
        }
    }

    @Test
    public void selectedServerIsShownOnHome() throws Exception {
        activity.findViewById(R.id.launcher_change_server).performClick();
        // idleFor advances the paused main looper's clock by one second, so posts delayed by up to
        // that much run before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_servers_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.launcher_home_view).getVisibility());
        waitFor(() -> list().getChildCount() == 2);
        list().getChildAt(1).performClick();
        assertEquals("Rede Exemplo DM", text(R.id.launcher_selected_server_name));
        assertEquals("127.0.0.1:7778", text(R.id.launcher_selected_server_endpoint));
    }

    /** Fills the favourite dialog (host, port, name) and presses save. */
    private static AlertDialog save(String host, String port, String name) {
        // Always takes the most recent dialog, which is why a refused save leaves it available to
        // the next call.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds one container whose children 0, 1 and 2 are the host,
        // port and name fields.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(host);
        ((EditText) fields.getChildAt(1)).setText(port);
        ((EditText) fields.getChildAt(2)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private LinearLayout list() {
        return activity.findViewById(R.id.servers_list);
    }

    /** Line 0 of a row is the server's name, line 1 its endpoint and status. */
    private String rowText(int row, int line) {
        // A row's child 0 holds its text lines. Children 1 and 2 are the edit and remove controls
        // that the favourite test clicks.
        ViewGroup details = (ViewGroup) ((ViewGroup) list().getChildAt(row)).getChildAt(0);
        return ((TextView) details.getChildAt(line)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round drains the main looper before testing the condition, so a condition that is
        // already true returns without sleeping. After ten seconds the assertion fails with "timed
        // out".
        long until = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }
}
