import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

// records 0-3 of the game and the sound setting, kept by GameDisplay in one record store, and
// SoundPlayer putting off a stop
public class RecordStoreTest
{
    private static MIDlet host;

    @BeforeClass
    public static void startHost()
    {
        // The store lives in memory, and every display here shares it under one name.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        host = (MIDlet)org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    private static GameDisplay display()
    {
        return new GameDisplay(host)
        {
            public void updateFrame() { }
            public void paintFrame(Graphics g) { }
            public void onLoad(int id, byte data[]) { }
        };
    }

    @Test
    public void recordsRoundTripAndMissingOnesAreNull()
    {
        GameDisplay d = display();
        // This assumes no earlier test saved record 0.
        assertNull(d.loadRecord(0));
        byte puzzles[] = {1, 2, 3};
        assertTrue(d.saveRecord(2, puzzles));
        // records before it exist now but were never saved
        assertNull(d.loadRecord(0));
        assertNull(d.loadRecord(1));
        assertNull(d.loadRecord(3));
        assertArrayEquals(puzzles, d.loadRecord(2));

        byte game[] = new byte[214], settings[] = new byte[116], content[] = {9};
        game[213] = 7;
        settings[10] = 20;
        assertTrue(d.saveRecord(0, game));
        assertTrue(d.saveRecord(1, settings));
        assertTrue(d.saveRecord(3, content));
        // Fresh displays read back what another wrote, because all use the same store.
        assertArrayEquals(game, display().loadRecord(0));
        assertArrayEquals(settings, display().loadRecord(1));
        assertArrayEquals(puzzles, display().loadRecord(2));
        assertArrayEquals(content, display().loadRecord(3));

        byte shorter[] = {5, 6};
        assertTrue(d.saveRecord(1, shorter));
        // A shorter record replaces the old one and is not padded.
        assertArrayEquals(shorter, d.loadRecord(1));
        // Null data makes saveRecord fail.
        assertFalse(d.saveRecord(0, null));
    }

    // SoundPlayer keeps its on/off switch in the display's settings, which outlive the display
    @Test
    public void soundSettingIsKept()
    {
        SoundPlayer sound = new SoundPlayer(display(), 10);
        assertTrue(sound.isEnabled());
        sound.setEnabled(false);
        // A new player reads the setting back from record 4.
        assertFalse(new SoundPlayer(display(), 10).isEnabled());
        sound.setEnabled(true);
        assertTrue(new SoundPlayer(display(), 10).isEnabled());
    }

    // a stop that comes within 75 ms of the start is not lost: the next poll after that stops it
    @Test
    public void aStopRightAfterTheStartIsCarriedOut() throws Exception
    {
        SoundPlayer sound = new SoundPlayer(display(), 10);
        sound.setEnabled(true);
        sound.loadSoundData(0, tune(), (byte)0, 1, 0);
        sound.playSound(0, 0);
        sound.run();
        // This reads the private players field to look at the player's state.
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        Player player = ((Player[])players.get(sound))[0];
        assertEquals(Player.STARTED, player.getState());
        sound.stopSound(0);
        // 100 ms is past the 75 ms window, so this poll must carry out the stop.
        Thread.sleep(100);
        sound.run();
        assertFalse(player.getState() == Player.STARTED);
    }

    // a MIDI file of one note of five seconds
    private static byte[] tune() throws Exception
    {
        Sequence tune = new Sequence(Sequence.PPQ, 96);
        Track track = tune.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 60, 100), 0));
        // 960 ticks at 96 per quarter note are 10 beats, which is five seconds at the default 120
        // bpm.
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 60, 0), 960));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(tune, 0, bytes);
        return bytes.toByteArray();
    }
}
