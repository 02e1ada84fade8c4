/*
 * Boots the phone with fixed arguments, then checks that music and sound are off and state is 23.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundOffStartTest {
    @Test
    public void aTapInTheRightCornerOfTheSoundPromptTurnsMusicOff() throws Exception {
        Phone.boot(-7, true);
        // These flags are static, so their values persist between tests in one JVM.
        assertFalse(GameCanvas.musicOn);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(23, Phone.get("state"));
    }
}
