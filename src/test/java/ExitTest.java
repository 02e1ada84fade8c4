/*
 * Checks the main menu's more-games and exit items. More games shows a portal prompt that -7
 * leaves. Exit goes through two prompts, after which the game stops running, the portal request
 * reaches the emulator and the MIDlet ends. A message listener gathers what the emulator shows, so
 * the portal request can be seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ExitTest {
    @Test
    public void moreGamesGoesBackThenExitRequestsThePortalAndEndsTheMidlet() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // Each message text the emulator shows is kept for the portal check below.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.boot(-6, false);
        // The headless phone would end the JVM when the MIDlet ends; the test keeps it.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(instance.get(null), false);

        Phone.menuTo(2);
        Phone.press(-6);
        assertEquals("the portal prompt", 121, Phone.get("state"));
        Phone.press(-7);
        assertEquals(23, Phone.get("state"));

        Phone.menuTo(7);
        Phone.press(-6);
        assertEquals("the exit prompt", 30, Phone.get("state"));
        Phone.press(-6);
        assertEquals(122, Phone.get("state"));
        Phone.press(-6);
        // The running flag drops at once, but the portal request and the MIDlet's end come later
        // on other threads, so both are polled.
        assertFalse(Phone.flag("running"));
        Phone.waitUntil("the portal request", new Phone.Condition() {
            public boolean holds() {
                // String.valueOf prints the whole list, so the check finds the portal name in any
                // gathered message.
                return String.valueOf(messages).contains("WAP.PORTAL.EXAMPLE");
            }
        });
        Phone.waitUntil("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != FlyMeMidlet.instance;
            }
        });
        assertNotSame(FlyMeMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
