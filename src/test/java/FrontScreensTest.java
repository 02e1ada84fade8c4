/*
 * Walks the front screens on one booted phone. It covers the intro's splash states, the main
 * menu's eight items by keys and by arrow taps, the music, help and about screens, and the
 * view-only ranking. The last test runs a new game that erases a save, picks a character and
 * reaches stage 1. Screen and state numbers are read from GameCanvas by reflection through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The methods share one booted phone; each starts on the main menu, the last leaves it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(-6, false);
    }

    @Test
    public void a_startPlaysTheIntroAndTurnsMusicOnThenShowsTheMenu() throws Exception {
        // boot recorded each splash state as it changed, so this list is the whole intro in order.
        assertEquals(Arrays.asList(90, 91, 92, 93, 94, 95), Phone.splashStates);
        // Answering the sound prompt with -6 turned music and sound on.
        assertTrue(GameCanvas.musicOn);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(2, Phone.get("screenState"));
        assertEquals(23, Phone.get("state"));
    }

    @Test
    public void b_menuArrowsStepThroughTheEightCaptionsAndWrap() throws Exception {
        Phone.menuTo(0);
        // Pressing the right arrow only marks it as pressed; the menu steps when the key is
        // released.
        Phone.game.keyPressed(-4);
        assertEquals("the right arrow shows pressed", 1, Phone.get("menuDirection"));
        Phone.game.keyReleased(-4);
        assertEquals(0, Phone.get("menuDirection"));
        assertEquals(1, Phone.get("menuIndex"));
        // Seven more steps from item 1 reach 8, which wraps to 0.
        for (int i = 0; i < 7; i++) {
            Phone.press(-4);
        }
        assertEquals(0, Phone.get("menuIndex"));
        // Left from item 0 wraps to 7.
        Phone.press(-3);
        assertEquals(7, Phone.get("menuIndex"));
        assertEquals(8, MenuLabels.labels.length);
    }

    @Test
    public void c_menuArrowTapsStepOverTheLockedBossEntry() throws Exception {
        Phone.menuTo(0);
        // One right-arrow tap from item 0 lands on 2, stepping over the locked item 1.
        Phone.game.pointerPressed(200, 270);
        assertEquals(1, Phone.get("menuDirection"));
        Phone.game.pointerReleased(200, 270);
        assertEquals(2, Phone.get("menuIndex"));
        Phone.tap(30, 270);
        Phone.tap(30, 270);
        assertEquals(6, Phone.get("menuIndex"));
    }

    @Test
    public void d_musicSettingHelpAndAboutEachGoBackWithTheRightSoftKey() throws Exception {
        Phone.menuTo(3);
        // -6 on item 3 opens the music prompt. -7 there turns music off and goes back; later, two
        // -6 presses turn it on again.
        Phone.press(-6);
        assertEquals(10000, Phone.get("state"));
        Phone.press(-7);
        assertFalse(GameCanvas.musicOn);
        assertEquals(23, Phone.get("state"));
        Phone.press(-6);
        Phone.press(-6);
        assertTrue(GameCanvas.musicOn);
        Phone.menuTo(5);
        Phone.press(-6);
        assertEquals(21, Phone.get("state"));
        Phone.press(-7);
        assertEquals(23, Phone.get("state"));
        Phone.menuTo(6);
        Phone.press(-6);
        assertEquals(25, Phone.get("state"));
        Phone.press(-7);
        assertEquals(23, Phone.get("state"));
    }

    @Test
    public void e_rankingShowsTheStoredRowsForViewingOnly() throws Exception {
        RankTable table = RankingStore.getInstance().table;
        assertEquals(5, table.names.length);
        Phone.menuTo(4);
        Phone.press(-6);
        assertEquals(27, Phone.get("state"));
        // rankCursor -1 marks view-only mode, so -5 starts no name entry.
        assertEquals(-1, Phone.get("rankCursor"));
        Phone.press(-5);
        assertEquals("no name entry while viewing", 27, Phone.get("state"));
        Phone.press(-7);
        assertEquals(23, Phone.get("state"));
    }

    @Test
    public void z_newGameErasesTheSaveThenSelectsACharacterAndLoadsStageOne() throws Exception {
        // A save record is stored first so that the erasing prompt (state 31) appears.
        RecordStore store = RecordStore.openRecordStore("feiji", true);
        byte[] saved = {1, 0, 0, 0, 50, 2, 2, 1};
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        Phone.menuTo(0);
        Phone.press(-6);
        assertEquals("the prompt that erases the save", 31, Phone.get("state"));
        Phone.press(-6);
        assertEquals(24, Phone.get("state"));
        // Accepting the prompt deletes the whole feiji store, not just its record.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("feiji"));
        // The characters run from 0 to 2: right goes to 1, and two lefts go to 0 and then wrap to
        // 2.
        Phone.press(-4);
        assertEquals(1, GameCanvas.selectedLevel);
        Phone.press(-3);
        Phone.press(-3);
        assertEquals("left wraps to the last character", 2, GameCanvas.selectedLevel);
        Phone.press(-6);
        assertEquals("the controls hint", 29, Phone.get("state"));
        Phone.press(-6);
        // After the controls hint, stage 1 starts with character 2, stage index 0 and no score.
        Phone.waitForState(3, 33);
        assertEquals(2, Phone.game.player.getCharacter());
        assertEquals(0, Phone.get("stageIndex"));
        assertEquals(0, Phone.game.score);
    }
}
