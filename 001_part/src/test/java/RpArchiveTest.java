import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// RpArchive's reading rules on the shipped banks /RP1.rp-/RP4.rp
public class RpArchiveTest
{
    @BeforeClass
    public static void startHost()
    {
        // images need the MIDP host; its launcher is enough
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    }

    // id >> 10 picks the bank and id & 0x3ff the entry, which starts after the sizes before it
    @Test
    public void readsEntriesById() throws Exception
    {
        // 1030 >> 10 is bank 1 and 1030 & 0x3ff is entry 6, so this reads the seventh entry of
        // /RP1.rp.
        assertEquals(804, RpArchive.loadBytes(1030).length);
        assertEquals("Test;", new String(RpArchive.loadBytes(1048), 0, 5));
        // 2068 is bank 2, entry 20; openStream records the bank it opened in currentBank, which is
        // checked next.
        DataInputStream strings = RpArchive.openStream(2068);
        assertEquals(2, RpArchive.currentBank);
        assertEquals(10, strings.readUnsignedShort());
        assertEquals("#0", strings.readUTF());
        assertEquals("#147", stringAt(RpArchive.openStream(1049), 147));
        assertEquals(1, RpArchive.currentBank);
    }

    /**
     * Expects a stream at the start of a string table: the leading unsigned short is skipped, then
     * id strings, so the next string read is number id.
     */
    private static String stringAt(DataInputStream is, int id) throws Exception
    {
        is.readUnsignedShort();
        for (int i = 0; i < id; i++)
            is.readUTF();
        return is.readUTF();
    }

    // sprite values are stored column by column; a palette patch is swapped in and back out,
    // leaving both the bank and the patch as they were
    @Test
    public void readsSpriteSetsAndSwapsPalettes()
    {
        AnimatedSprite set[] = RpArchive.loadSpriteSet(1033);
        assertEquals(96, set.length);
        assertEquals(8, set[95].regionWidth);
        assertEquals(8, set[95].regionHeight);
        assertEquals(8, set[0].image.getWidth());

        byte original[] = RpArchive.loadRaw(3110);
        byte patch[] = RpArchive.loadBytes(3135);
        // This copy lets the test show that loadSprites leaves the caller's patch array as it was.
        byte kept[] = (byte[])patch.clone();
        assertEquals(original.length, patch.length);
        assertFalse(original[0] == patch[0]);
        AnimatedSprite recoloured[] = RpArchive.loadSprites(3095, patch);
        int pixel[] = new int[1];
        recoloured[0].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x909090, pixel[0] & 0xffffff);
        set[0].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xa0a0a0, pixel[0] & 0xffffff);
        assertArrayEquals(original, RpArchive.loadRaw(3110));
        assertArrayEquals(kept, patch);

        // a bank that is not there gives null, not an exception
        assertNull(RpArchive.loadSpriteSet(5 << 10));
        // 4096 is bank 4, entry 0, so the highest bank still loads.
        assertEquals(8, RpArchive.loadSpriteSet(4096)[0].regionWidth);
    }

    @Test
    public void soundTypeComesFromTheEntryTable()
    {
        byte data[] = RpArchive.loadBytes(3142);
        assertEquals("RIFF", new String(data, 0, 4));
        // Only entry 3142 is typed as a sound; its neighbour's type stays 0.
        assertEquals(RpArchive.SND_TYPE_WAV, RpArchive.entryTypes[3142 & RpArchive.ENTRY_ID_MASK]);
        assertEquals(0, RpArchive.entryTypes[3141 & RpArchive.ENTRY_ID_MASK]);
    }
}
