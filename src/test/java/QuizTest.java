/*
 * Runs the game MIDlet on a headless phone and checks what it does, with JUnit running the tests
 * in name order so that each job carries on from the state the one before left: title, menu,
 * games, restarts, and then the shuffle and hint rules. The MIDlet is started once in the class
 * setup and is shared through static fields, which start replaces after every restart. Once a game
 * has started, its thread is stopped and the test plays frames itself, 125 ms at a time, so timing
 * does not depend on the clock. The helpers answer, win and lose build on tick and press to reach
 * a given phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The jobs of the game, played in order as one player's session on MicroEmulator's headless
 * phone, then the rules they rest on. Once a game has started, its thread is stopped and the test
 * plays its frames: update, then paint, as the game loop does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest
{
    /**
     * Shared by all tests; restart swaps them for the new MIDlet and its canvas.
     */
    static GameState game;
    static QuizCanvas canvas;
    /**
     * Graphics of an off-screen image the size of the canvas, so that paint can run without the
     * phone's display.
     */
    static Graphics screen;
    static long startMillis, loadedMillis;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        // The times taken around start let job01 check that the splash held the load back for at
        // least two seconds.
        startMillis = System.currentTimeMillis();
        start();
        loadedMillis = System.currentTimeMillis();
    }

    static void start() throws Exception
    {
        // Kept so that the wait below can tell a newly started MIDlet from the one a restart is
        // replacing.
        Object old = MIDletBridge.getCurrentMIDlet();
        // Storage lives in memory, and the system class loader makes the MIDlet an instance of the
        // same GameState class the test casts it to.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameState"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameState && MIDletBridge.getCurrentMIDlet() != old);
        game = (GameState)MIDletBridge.getCurrentMIDlet();
        // Waits until the level data loaded under the title has reached phase 0, which job01
        // treats as a finished load.
        waitFor(() -> game.canvas != null && game.levelLoaded && game.canvas.phase == 0);
        canvas = game.canvas;
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 5 ms and fails after ten seconds, so that a stalled condition ends the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits until the phone has handled the events sent so far. */
    static void flush() throws InterruptedException
    {
        boolean[] ran = new boolean[1];
        // callSerially runs after the events already queued, so once the flag is set, the earlier
        // key presses and screen changes have been handled; the one-element array lets the lambda
        // set it.
        Display.getDisplay(game).callSerially(() -> ran[0] = true);
        waitFor(() -> ran[0]);
    }

    static boolean gameLoopRuns()
    {
        // True while any live thread has a gameLoop frame on its stack; newGame waits for this to
        // turn false before it plays frames itself.
        return Thread.getAllStackTraces().values().stream().anyMatch(
                trace -> Arrays.stream(trace).anyMatch(frame -> frame.getMethodName().equals("gameLoop")));
    }

    static void tick()
    {
        // One frame is 125 ms, so eight ticks are one second of game time; job04 expects timeLeft
        // to drop by exactly this much per tick.
        canvas.update(125);
        canvas.paint(screen);
    }

    static void press(int keyCode)
    {
        // A frame after the press and another after the release let the game see each edge, as it
        // would between real frames.
        canvas.keyPressed(keyCode);
        tick();
        canvas.keyReleased(keyCode);
        tick();
    }

    static int key(int gameAction)
    {
        // Turns a game action such as UP or FIRE into this phone's key code for it.
        return canvas.getKeyCode(gameAction);
    }

    static void choose(int item) throws InterruptedException
    {
        // Selects the item and sends the select command directly, as a user choice would, then
        // waits for the screen change it causes.
        game.menu.setSelectedIndex(item, true);
        game.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, game.menu);
        flush();
    }

    /** A key pressed and released outside a game, where no frames are played. */
    static void tap(int keyCode) throws InterruptedException
    {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        flush();
    }

    /** Starts a game from the menu, then stops its thread so that the test plays the frames. */
    static void newGame() throws InterruptedException
    {
        // A running game is first left with the left soft key, since choose acts on the menu.
        if (game.screen == 2)
            tap(canvas.softKeys[0]);
        choose(0);
        // choose starts the game thread; stopping it and waiting for the loop to end keeps it from
        // playing frames alongside tick.
        canvas.stopThreads();
        waitFor(() -> !gameLoopRuns());
    }

    static void untilAnswering()
    {
        // Ticks until the slide-in phase of answer mode is reached, capped at 500 frames so that a
        // stall ends in the assertion.
        for (int i = 0; i < 500 && (canvas.mode != QuizCanvas.MODE_ANSWER || canvas.phaseKind != QuizCanvas.PHASE_SLIDE_IN); i++)
            tick();
        assertEquals(QuizCanvas.MODE_ANSWER, canvas.mode);
    }

    static void answer(boolean right)
    {
        untilAnswering();
        // Keys 1 to 4 pick slots 0 to 3; a wrong answer picks the slot after the right one,
        // wrapping, so correctId 3 gives slot 0 and key 1.
        press(Canvas.KEY_NUM1 + (right ? canvas.correctId : (canvas.correctId + 1) % 4));
    }

    static void untilMessage()
    {
        // Once the message phase starts, 100 more frames run, and the assertion checks that it is
        // still the phase shown.
        for (int i = 0; i < 500 && canvas.phaseKind != QuizCanvas.PHASE_MESSAGE; i++)
            tick();
        for (int i = 0; i < 100; i++)
            tick();
        assertEquals(QuizCanvas.PHASE_MESSAGE, canvas.phaseKind);
    }

    /** Answers nine questions right, three in each group, up to the end image. */
    static void win() throws InterruptedException
    {
        newGame();
        for (int i = 0; i < 9; i++)
        {
            untilAnswering();
            // Three right answers per group move play on: answers 0 to 2 are in group 0, 3 to 5 in
            // group 1 and 6 to 8 in group 2.
            assertEquals("each quota moves to the next group", i / 3, canvas.currentGroup);
            answer(true);
            assertEquals(QuizCanvas.PHASE_CORRECT, canvas.phaseKind);
        }
        untilMessage();
    }

    static List<Integer> lose() throws InterruptedException
    {
        newGame();
        return playToLoss();
    }

    /** Plays one right and two wrong answers, and returns the ids of their questions. */
    static List<Integer> playToLoss()
    {
        List<Integer> ids = new ArrayList<>();
        // One right and then two wrong answers; the test expects the second miss to end the game
        // with its message.
        for (boolean right : new boolean[] {true, false, false})
        {
            answer(right);
            // Read after the answer, while the answered question is still the current one.
            ids.add(canvas.currentId);
        }
        untilMessage();
        return ids;
    }

    /** Exits from the menu and starts the MIDlet again, on the same phone storage or on new. */
    static void restart(boolean keepStore) throws Exception
    {
        // Taken before the exit so that a restart can hand the same in-memory stores to the new
        // emulator.
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        if (game.screen == 2)
            tap(canvas.softKeys[0]);
        // Item 2 is exit, which destroys the MIDlet.
        game.menu.setSelectedIndex(2, true);
        game.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, game.menu);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameState));
        start();
        // With keepStore the new emulator gets the old manager, so the used-question flags saved
        // before the exit are seen again; otherwise its own empty store stays.
        if (keepStore)
            ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        // Leaves the title for the menu, as job02 does.
        tap(Canvas.KEY_NUM5);
    }

    /** Group 0's used flags in the record store */
    static int savedBits() throws Exception
    {
        // Record 1 of the QuestionData store starts with group 0's flags as one int, with bit n
        // set once question n has been asked.
        byte[] record = RecordStore.openRecordStore("QuestionData", false).getRecord(1);
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    static Card card(int index)
    {
        return (Card)canvas.cards.elementAt(index);
    }

    /** The question's answers as the data holds them, the right one first. */
    static String[] answersOf(int group, int id) throws Exception
    {
        // The question stream of a group is resource 32 + 2 * group, and its offsets are in the
        // next id; for id 2 the test skips 8 bytes and reads the third int, while id 0 reads
        // nothing and starts at 0.
        DataInputStream offsets = new DataInputStream(GameState.openStream(33 + group * 2));
        offsets.skipBytes(id * 4);
        int offset = id == 0 ? 0 : offsets.readInt();
        DataInputStream questions = new DataInputStream(GameState.openStream(32 + group * 2));
        questions.skipBytes(offset);
        // Skips the question text, which the four answers follow as UTF strings.
        questions.readUTF();
        String[] answers = new String[4];
        for (int i = 0; i < 4; i++)
            answers[i] = questions.readUTF();
        return answers;
    }

    @Test
    public void job01_startShowsTheSplashThenLoadsUnderTheTitle()
    {
        assertEquals(7, game.screen);
        assertTrue(canvas.splashShown);
        // The load ran under the title, so the time from setup start to a finished load has to
        // cover the two-second splash.
        assertTrue("the splash shows for two seconds", loadedMillis - startMillis >= 2000);
        for (int group = 0; group < 3; group++)
            assertEquals(7, canvas.itemCounts[group]);
        assertTrue(canvas.boardImage != null && canvas.endImage != null && canvas.scoreCounter != null);

        // Config id 50 set to 1 makes initLevel build the answer buffers; the entry is removed and
        // useBuffers cleared afterwards, so that later jobs run without them.
        game.config.put(new Integer(50), "1");
        canvas.initLevel();
        assertEquals("the load with buffers ends", 0, canvas.phase);
        assertTrue("the answers' buffers are made", canvas.bufferImages[2 * canvas.answerCount] != null);
        game.config.remove(new Integer(50));
        canvas.useBuffers = false;
    }

    @Test
    public void job02_aKeyLeavesTheTitleForTheMenu() throws Exception
    {
        tap(Canvas.KEY_NUM5);
        assertEquals(1, game.screen);
        assertSame(game.menu, Display.getDisplay(game).getCurrent());
    }

    @Test
    public void job03_theMenuTogglesTheSoundAndStartsAGame() throws Exception
    {
        // Choosing twice checks both labels, text 103 for off and 102 for on, and leaves the sound
        // on.
        choose(1);
        assertFalse(game.soundOn);
        assertEquals(game.getString(103), game.menu.getString(1));
        choose(1);
        assertTrue(game.soundOn);
        assertEquals(game.getString(102), game.menu.getString(1));

        choose(0);
        assertEquals(2, game.screen);
        assertSame(canvas, Display.getDisplay(game).getCurrent());
        // choose(0) leaves the game thread running, unlike newGame.
        waitFor(QuizTest::gameLoopRuns);
    }

    @Test
    public void job04_theQuestionSlidesInAndAKeySkipsTheSlide() throws Exception
    {
        newGame();
        assertEquals(QuizCanvas.MODE_ANIMATE, canvas.mode);
        // The first card of each answer slot carries its number prefix, and every wrapped line
        // fits in the view.
        for (int slot = 0; slot < 4; slot++)
            assertTrue(card(canvas.groupStart[slot]).text.startsWith((slot + 1) + "."));
        for (int i = 0; i < canvas.cards.size(); i++)
            assertTrue(card(i).getWidth() <= canvas.viewWidth);
        tick();
        tick();
        // step returns 1 while the last slot's card still moves; the call also moves that card on
        // by one tick.
        assertTrue("the answers are still sliding", card(canvas.groupStart[3]).step() == 1);

        // Key 7 is not among the answer keys 1 to 4; the test expects it to end the slide, leave
        // every card still and put the highlight on slot 0.
        press(Canvas.KEY_NUM7);
        assertEquals(QuizCanvas.MODE_ANSWER, canvas.mode);
        for (int i = 0; i < canvas.cards.size(); i++)
            assertEquals(0, card(i).step());
        assertTrue(card(canvas.groupStart[0]).highlighted);
        assertFalse(card(canvas.groupStart[1]).highlighted);
        // Time runs down while answering, by one tick's 125 ms.
        long time = canvas.timeLeft;
        tick();
        assertEquals(time - 125, canvas.timeLeft);
    }

    @Test
    public void job05_numberFireFiveAndTheRightSoftKeyAnswer() throws Exception
    {
        newGame();
        untilAnswering();
        // Up from slot 0 and Down from slot 3 both wrap.
        press(key(Canvas.UP));
        assertEquals("Up wraps to the last answer", 3, canvas.selectedSlot);
        press(key(Canvas.DOWN));
        assertEquals("Down wraps to the first answer", 0, canvas.selectedSlot);

        // Four ways to answer: the right slot's number key, which 0 stands for here, and then
        // fire, key 5 and the right soft key, each used after Down has moved the highlight onto
        // the right slot.
        int[] keys = {0, key(Canvas.FIRE), Canvas.KEY_NUM5, canvas.softKeys[1]};
        for (int keyCode : keys)
        {
            untilAnswering();
            if (keyCode == 0)
                keyCode = Canvas.KEY_NUM1 + canvas.correctId;
            while (canvas.selectedSlot != canvas.correctId)
                press(key(Canvas.DOWN));
            press(keyCode);
            assertEquals(QuizCanvas.PHASE_CORRECT, canvas.phaseKind);
        }
    }

    @Test
    public void job06_aRightAnswerScoresAndAWrongOneCountsAMiss() throws Exception
    {
        newGame();
        answer(true);
        assertEquals(QuizCanvas.PHASE_CORRECT, canvas.phaseKind);
        // The expected score is group 0's bonus plus a fifth of the time left at the answer; for
        // example, bonus 100 with 20000 ms left gives 4100.
        int expected = (int)(canvas.scoreBonus[0] + canvas.timeLeft / 5);
        // Read at the next question, after the correct phase has added it.
        untilAnswering();
        assertEquals(expected, canvas.getScore());
        assertEquals(0, canvas.wrongCount);

        answer(false);
        assertEquals(QuizCanvas.PHASE_WRONG, canvas.phaseKind);
        // Waits for twice animSteps frames so the wrong-answer image is fully open; the key then
        // turns animDir to -1, and the score stays as it was.
        while (canvas.animTicks < canvas.animSteps * 2)
            tick();
        press(Canvas.KEY_NUM5);
        assertEquals("a key goes on once the image is open", -1, canvas.animDir);
        untilAnswering();
        assertEquals(1, canvas.wrongCount);
        assertEquals(expected, canvas.getScore());
    }

    @Test
    public void job07_theHintUsesALifeOncePerQuestion() throws Exception
    {
        newGame();
        for (int lives = 2; lives >= 0; lives--)
        {
            untilAnswering();
            // Each hint costs a life, taking 3 lives down to 2, 1 and 0, and a second press on the
            // same question costs nothing.
            press(Canvas.KEY_NUM0);
            assertEquals(lives, canvas.lives);
            // The hint leaves answer mode for a while, so the test waits for it to come back
            // before pressing again.
            while (canvas.mode != QuizCanvas.MODE_ANSWER)
                tick();
            press(Canvas.KEY_NUM0);
            assertEquals("once per question", lives, canvas.lives);
            press(Canvas.KEY_NUM1 + canvas.correctId);
        }
        untilAnswering();
        // With no lives left, the hint clears no slot.
        press(Canvas.KEY_NUM0);
        assertEquals(0, canvas.lives);
        assertFalse(canvas.cleared[0] || canvas.cleared[1] || canvas.cleared[2] || canvas.cleared[3]);
    }

    @Test
    public void job08_eachQuotaMovesToTheNextGroupUntilTheEnd() throws Exception
    {
        // A win grows the end image to its full animSteps; a loss ends instead with text 201 as
        // the last card.
        win();
        assertTrue("the end image grows", canvas.gameOver);
        assertEquals(canvas.animSteps, canvas.animTicks);

        lose();
        assertFalse(canvas.gameOver);
        assertEquals(game.getString(201), card(canvas.cards.size() - 1).text);
    }

    @Test
    public void job09_aKeyAfterTheMessageShowsTheScoreThenTheMenu() throws Exception
    {
        lose();
        // A key on the message ends the game: the thread is gone, and an alert showing text 105, a
        // space and the score comes before the menu.
        press(Canvas.KEY_NUM5);
        flush();
        assertEquals(1, game.screen);
        assertNull(canvas.gameThread);
        Alert alert = (Alert)Display.getDisplay(game).getCurrent();
        assertEquals(game.getString(105) + " " + canvas.getScore(), alert.getString());
        // The score is above zero because the lost game had one right answer.
        assertTrue(canvas.getScore() > 0);
    }

    @Test
    public void job10_theLeftSoftKeyLeavesTheGame() throws Exception
    {
        choose(0);
        waitFor(QuizTest::gameLoopRuns);
        // The left soft key leaves a game while its thread is still running, and the loop then
        // stops.
        tap(canvas.softKeys[0]);
        assertEquals(1, game.screen);
        assertSame(game.menu, Display.getDisplay(game).getCurrent());
        waitFor(() -> !gameLoopRuns());
    }

    @Test
    public void job11_usedQuestionsAreKeptAcrossARestart() throws Exception
    {
        // On new storage, one lost game marks exactly its three questions as used in group 0.
        restart(false);
        List<Integer> used = lose();
        assertEquals(3, Integer.bitCount(savedBits()));
        for (int id : used)
            assertTrue((savedBits() & (1 << id)) != 0);

        // On kept storage, the new game starts with three questions solved in group 0.
        restart(true);
        newGame();
        assertEquals(3, canvas.solvedCounts[0]);
        used.addAll(playToLoss());
        used.add(lose().get(0));
        // Group 0 has seven questions, so the first seven asked over three games must all differ,
        // with used ones waiting until the rest have been asked.
        assertEquals("unused questions come first", 7, new HashSet<>(used).size());
        // After all seven were used the flags started over, leaving at most the two questions
        // asked since then.
        assertTrue("the used-up group starts over", Integer.bitCount(savedBits()) <= 2);
    }

    @Test
    public void job12_withSoundOnTheMusicAndTheSoundsStart() throws Exception
    {
        // With the sound off, a whole lost game starts no sound.
        restart(false);
        choose(1);
        lose();
        assertTrue("with sound off nothing starts", canvas.soundIds.isEmpty());

        tap(canvas.softKeys[0]);
        // With the sound on again, a win and then a loss must together start every sound id from
        // 161 to 167.
        choose(1);
        win();
        lose();
        for (int id = 161; id <= 167; id++)
            assertTrue("sound " + id, canvas.soundIds.contains(id));
    }

    @Test
    public void job13_hidingTheGameStopsItsThreadAndShowingResumesIt() throws Exception
    {
        if (game.screen == 2)
            tap(canvas.softKeys[0]);
        choose(0);
        waitFor(QuizTest::gameLoopRuns);
        // Called directly, as the phone does when the canvas leaves the view and comes back.
        canvas.hideNotify();
        waitFor(() -> !gameLoopRuns());
        canvas.showNotify();
        waitFor(QuizTest::gameLoopRuns);
    }

    @Test
    public void rule_theRightAnswerIsInTheCorrectSlotAfterTheShuffle() throws Exception
    {
        Set<Integer> slots = new HashSet<>();
        // In each of 40 games the four texts shown are the data's answers, with the right one
        // under correctId; across all games every slot should hold it at least once.
        for (int i = 0; i < 40; i++)
        {
            newGame();
            String[] answers = answersOf(0, canvas.currentId);
            // A card reads slot number, dot and answer, so with correctId 1 the right text is "2."
            // plus answers[0]; substring(2) drops that two-character prefix.
            assertEquals((canvas.correctId + 1) + "." + answers[0], canvas.cardTexts[canvas.correctId]);
            Set<String> shown = new HashSet<>();
            for (int slot = 0; slot < 4; slot++)
                shown.add(canvas.cardTexts[slot].substring(2));
            assertEquals(new HashSet<>(Arrays.asList(answers)), shown);
            slots.add(canvas.correctId);
        }
        assertEquals("the right answer lands in every slot", 4, slots.size());
    }

    @Test
    public void rule_theHintRemovesTwoWrongSlotsAndTheHighlightSkipsThem() throws Exception
    {
        for (int i = 0; i < 30; i++)
        {
            newGame();
            untilAnswering();
            // After the hint, only two slots are left: the right one and the highlighted one.
            press(Canvas.KEY_NUM0);
            List<Integer> left = new ArrayList<>();
            for (int slot = 0; slot < 4; slot++)
                if (!canvas.cleared[slot])
                    left.add(slot);
            assertEquals(2, left.size());
            assertTrue(left.contains(canvas.correctId));
            assertTrue(left.contains(canvas.selectedSlot));

            // Waits for answering to come back, then checks that Down and Up move the highlight
            // only between the two slots left.
            while (canvas.mode != QuizCanvas.MODE_ANSWER)
                tick();
            int first = canvas.selectedSlot;
            int other = left.get(0) == first ? left.get(1) : left.get(0);
            press(key(Canvas.DOWN));
            assertEquals(other, canvas.selectedSlot);
            press(key(Canvas.DOWN));
            assertEquals(first, canvas.selectedSlot);
            press(key(Canvas.UP));
            assertEquals(other, canvas.selectedSlot);
            assertTrue(card(canvas.groupStart[other]).highlighted);
            assertFalse(card(canvas.groupStart[first]).highlighted);
        }
    }
}
