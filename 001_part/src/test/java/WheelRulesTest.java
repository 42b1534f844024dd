import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the scoring and turn rules, the wheel's labels and the avatars' colours, driven on a game
// screen that is loaded but not shown
public class WheelRulesTest
{
    private static CardBattleScreen game;

    @BeforeClass
    public static void load()
    {
        // Record stores are kept in memory, so a saved game lives only as long as the test run.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        game = new CardBattleScreen((MIDlet)org.microemu.MIDletBridge.getCurrentMIDlet());
        game.onStateChange(0);
        // loadStage is called until it reports true.
        while (!game.loadStage()) { }
        WheelGame.activeWheelCount = 3;
        WheelGame.gameMode = 0;
        // a frame has been painted with the text font before the play assets load
        game.setFont(WheelGame.wheelEntriesB);
        // loadDataStage is called until it returns false.
        while (game.loadDataStage(true)) { }
    }

    // a new classic game at its first stage with a wheel
    @Before
    public void newGame()
    {
        game.settings[8] = 0;
        game.resetScreen();
        CardBattleScreen.stage = 2;
        game.setupStage();
        WheelGame.currentPlayer = 0;
        WheelGame.frameDelta = 10;
        newStageOpened();
    }

    // the stage's opening has turned the letter cells over, hidden
    private void newStageOpened()
    {
        for (int i = 0; i < 52; i++)
            if (CardBattleScreen.cardStates[i] == 1)
                CardBattleScreen.cardStates[i] = (byte)(Character.isUpperCase(CardBattleScreen.cardFaces[i]) ? 21 : 25);
    }

    // the wheel stops at angle: the spin is settled in the next tick
    private void spinStopsAt(int angle)
    {
        game.setState(10);
        CardBattleScreen.angle = angle;
        CardBattleScreen.bounceCount = 0;
        WheelGame.introTimer = 2000;
        game.updateState2();
    }

    @Test
    public void bankruptTakesTheMoneyAndTheTurn()
    {
        WheelGame.wheelValues[0][11] = 1500;
        spinStopsAt(215);
        assertEquals(-1, game.lastResult);
        assertEquals(0, WheelGame.wheelValues[0][11]);
        // Bankrupt clears the round's money in slot 11 and the game goes to state 13.
        assertEquals(13, WheelGame.frameCounter);
        // The next tick of state 13 hands the turn to the following player.
        WheelGame.introTimer = 1600;
        game.updateState2();
        assertEquals(1, WheelGame.currentPlayer);
    }

    @Test
    public void loseATurnKeepsTheMoney()
    {
        WheelGame.wheelValues[0][11] = 1500;
        spinStopsAt(320);
        assertEquals(-2, game.lastResult);
        assertEquals(1500, WheelGame.wheelValues[0][11]);
        assertEquals(13, WheelGame.frameCounter);
    }

    @Test
    public void aConsonantScoresTheSpinForEachTimeItIsFound()
    {
        spinStopsAt(80);
        assertEquals(900, game.lastResult);
        assertEquals(4, WheelGame.frameCounter);
        int letter = firstLetter(false, true);
        // letterFlags counts how often a letter is in the puzzle; a letter once called is set to
        // -1.
        int count = CardBattleScreen.letterFlags[letter];
        CardBattleScreen.selectedCard = letter;
        game.collectCard();
        // Each time the consonant is found scores the spin's 900.
        assertEquals(900 * count, WheelGame.wheelValues[0][11]);
        assertEquals(6, WheelGame.frameCounter);
        assertEquals(-1, CardBattleScreen.letterFlags[letter]);
        // a letter that is not in the puzzle gives the turn away
        game.setState(4);
        CardBattleScreen.selectedCard = firstLetter(false, false);
        game.collectCard();
        // The missed letter leads to state 13, where the turn passes, and scores nothing.
        assertEquals(13, WheelGame.frameCounter);
        assertEquals(900 * count, WheelGame.wheelValues[0][11]);
    }

    @Test
    public void aVowelCosts250AndIsOfferedOnlyWithThatMuch()
    {
        // 200 is below the vowel's 250, so move 2 is not offered.
        WheelGame.wheelValues[0][11] = 200;
        game.setState(1);
        assertFalse(game.getAvailableMoves()[2]);
        WheelGame.wheelValues[0][11] = 1000;
        assertTrue(game.getAvailableMoves()[2]);
        CardBattleScreen.clipOffset = Layout.tick;
        WheelGame.choice = 2;
        // Choice 2 is the vowel move of getAvailableMoves; this key press takes it.
        WheelGame.pressedKey = 27;
        game.handleInput();
        WheelGame.pressedKey = 0;
        // Buying the vowel costs 250: 1000 - 250 = 750.
        assertEquals(750, WheelGame.wheelValues[0][11]);
        assertEquals(3, WheelGame.frameCounter);
    }

    @Test
    public void theRightSolutionBanksTheRoundsMoney()
    {
        WheelGame.wheelValues[0][11] = 2500;
        int banked = WheelGame.wheelValues[0][12];
        enterSolution(false);
        assertEquals(19, WheelGame.frameCounter);
        // Slot 11 holds the round's money and slot 12 the banked total; solving moves the round's
        // 2500 into the bank.
        assertEquals(banked + 2500, WheelGame.wheelValues[0][12]);
    }

    @Test
    public void aWrongSolutionLosesTheTurnAndBanksNothing()
    {
        WheelGame.wheelValues[0][11] = 2500;
        int banked = WheelGame.wheelValues[0][12];
        enterSolution(true);
        assertEquals(13, WheelGame.frameCounter);
        // A wrong letter in the solution leaves slot 12 as it was.
        assertEquals(banked, WheelGame.wheelValues[0][12]);
    }

    @Test
    public void stagesLeadToTheFinalRoundOrEndTheGame()
    {
        CardBattleScreen.stage = 4;
        game.setupStage();
        assertFalse(game.isFinalStage());
        WheelGame.wheelValues[0][12] = 9000;
        WheelGame.wheelValues[1][12] = 3000;
        CardBattleScreen.stage++;
        // Stage 5 is the final round, with four bonus slots and pauseTicks as the prize.
        game.setupStage();
        assertTrue(game.isFinalStage());
        assertEquals(22, WheelGame.nextScreen);
        assertEquals(4, game.bonusSlots.length);
        assertTrue(game.pauseTicks >= 25000);
        // the final round is only for a leader
        WheelGame.wheelValues[1][12] = 12000;
        game.setupStage();
        assertEquals(21, WheelGame.frameCounter);
    }

    @Test
    public void theFinalRoundsSolutionWinsThePrize()
    {
        WheelGame.wheelValues[0][12] = 9000;
        WheelGame.wheelValues[1][12] = 0;
        WheelGame.wheelValues[2][12] = 0;
        CardBattleScreen.stage = 5;
        game.setupStage();
        newStageOpened();
        enterSolution(29, false);
        assertEquals(30, WheelGame.frameCounter);
        // The prize, pauseTicks, is added to the winner's bank.
        assertEquals(9000 + game.pauseTicks, WheelGame.wheelValues[0][12]);
    }

    @Test
    public void aGameInProgressIsSavedAndContinued()
    {
        CardBattleScreen.stage = 3;
        game.setupStage();
        WheelGame.wheelValues[2][12] = 4321;
        game.saveState();
        // With a game saved, settings[8] is 1 and record 0 holds settingsData.
        game.setSaveFlag(false, true);
        assertEquals(1, game.settings[8]);
        byte saved[] = game.loadRecord(0);
        assertArrayEquals(game.settingsData, saved);
        // continue: the menu offers it and the game is read back
        game.updateSaveFlags();
        assertEquals(0, WheelGame.menuItems[5]);
        CardBattleScreen.stage = 0;
        WheelGame.wheelValues[2][12] = 0;
        game.settingsData = saved;
        // resetScreen reads the game back from settingsData, stage and banks included.
        game.resetScreen();
        assertEquals(3, CardBattleScreen.stage);
        assertEquals(4321, WheelGame.wheelValues[2][12]);
    }

    // an amount's digits and currency, and a marker's two halves, sit on the wheel's face: the
    // whole wheel's view draws them as the zoomed view does, moved with the face's centre
    @Test
    public void theWheelsLabelsMoveWithItsFace()
    {
        // wedge 0's label points straight up; the zoomed view turns the wheel no further
        CardBattleScreen.angle = 97;
        WheelGame.currentPlayer = 1;
        // The zoomed view's face sits this many pixels lower than the whole wheel's.
        int shift = Layout.zoomedCenterY - Layout.faceCenterY;
        // An amount (500) and a marker (-3), each in turn given to wedge 0.
        short labels[] = {500, -3};
        for (int k = 0; k < labels.length; k++)
        {
            CardBattleScreen.frameOffsets[0] = labels[k];
            // State 1 draws the whole wheel and state 10 the zoomed view.
            boolean spin[] = labelColumn(1), zoomed[] = labelColumn(10);
            // Rows are compared only while the shifted row is still on the screen.
            for (int y = 0; y + shift < spin.length; y++)
                assertEquals(labels[k] + " at y " + y, spin[y], zoomed[y + shift]);
        }
    }

    // the sprites' pixels (grey in the placeholder art) in the column through the wheel's centre
    private boolean[] labelColumn(int state)
    {
        WheelGame.frameCounter = state;
        Image screen = Image.createImage(240, 320);
        game.drawWheel(screen.getGraphics());
        int rgb[] = new int[320];
        screen.getRGB(rgb, 0, 1, Layout.wheelCenterX + 1, 0, 1, 320);
        boolean grey[] = new boolean[320];
        for (int y = 0; y < 320; y++)
            grey[y] = (rgb[y] & 0xffffff) == 0xa0a0a0;
        return grey;
    }

    // an avatar's new colours change the palette's colour entries, not the bytes after them
    @Test
    public void recolouringLeavesThePalettesTail()
    {
        // Two colour entries after three zero bytes, then four bytes (9, 8, 7, 6) that must stay
        // as they are.
        byte palette[] = {0, 0, 0, 100, 50, 50, (byte)200, 100, 100, 9, 8, 7, 6};
        game.shiftPalette(palette, 4, 0, 0, -50);
        assertTrue(palette[3] < 100);
        assertArrayEquals(new byte[] {9, 8, 7, 6}, java.util.Arrays.copyOfRange(palette, 9, 13));
    }

    // the solving player types every hidden letter, one of them wrong if asked
    private void enterSolution(boolean wrong)
    {
        enterSolution(17, wrong);
    }

    private void enterSolution(int state, boolean wrong)
    {
        game.setState(state);
        for (int i = 0; i < 52; i++)
            if (CardBattleScreen.cardStates[i] == 5 || CardBattleScreen.cardStates[i] == 21)
            {
                CardBattleScreen.cardStates[i] = 10;
                // '#' in place of the first hidden letter makes the solution wrong; wrong is then
                // cleared, so only that one letter differs.
                CardBattleScreen.cardAltLabels[i] = wrong ? '#' : CardBattleScreen.cardFaces[i];
                wrong = false;
            }
        game.processTurn();
    }

    // the first consonant or vowel that the puzzle holds (or does not)
    private int firstLetter(boolean vowel, boolean inPuzzle)
    {
        // Letters 0-25; isSpecialSlot is true for a vowel.
        for (int i = 0; i < 26; i++)
            if (game.isSpecialSlot(i) == vowel && (CardBattleScreen.letterFlags[i] > 0) == inPuzzle)
                return i;
        // -1 when no letter fits.
        return -1;
    }
}
