import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class RpArchive {

   public final static int ENTRY_ID_MASK = 0x3ff;

   public final static byte SND_TYPE_WAV = 1;
   public final static byte SND_TYPE_MP3 = 2;
   public final static byte SND_TYPE_AMR = 3;
   public final static byte SND_TYPE_TNE = 8;
   public final static byte SND_TYPE_MLD = 9;

   private static RpArchive inst_;
   private static RpArchive getInstance()
   {
      if (inst_ == null)
      {
         inst_ = new RpArchive();
      }
      return inst_;
   }
   private RpArchive() {}

   public static AnimatedSprite[] loadSpriteSet(int id) {
      return loadSprites(id, null);
   }

   public static AnimatedSprite[] loadSprites(int id, byte[] patch)
   {
      try
      {
         DataInputStream is = openStream(id);

         int imageId = (int)is.readChar();
         is.readByte(); // 未使用

         // The stored length includes the two char fields read next, so 4 is subtracted to get the
         // parameter bytes.
         byte[] paramSet = new byte[is.readShort() - 2 - 2];
         int flags = (int)is.readChar();
         // Only the low 12 bits hold the sprite count.
         int subCount = (int)is.readChar() & 0xFFF;
         is.readFully(paramSet);

         int len = -1;
         int i = 0, j = 0;
         // A shared static buffer, so concurrent loads would overwrite each other's flags.
         if (fieldFlags == null) fieldFlags = new boolean[17];

         // ビットが 0 のフラグを true とする
         for(i = 0; i < 16; i++) fieldFlags[i] = ((flags >> (i)) & 1) == 0;

         // 各パラメータのバイト幅 (0: なし, 1: 1 バイト, 2: 2 バイト)
         j = 0;
         i = 5;                          // 幅フラグの先頭位置
         int[] valueWidths = new int[3 * 4 - 2];
         for(int m = 0; m < 3; m++)
         {
            len = m == 0 ? 2 : 4;
            for(int k = 0; k < len; k++)
            {
               // Flags 0 to 2 enable the offset pair, the region quad and the attribute quad;
               // flags 5 and up choose 1 or 2 bytes for each of the ten values.
               valueWidths[j++] = !fieldFlags[m] ? 0 : (!fieldFlags[i++] ? 1 : 2);
            }
         }

         Image image = loadImage(imageId, patch);

         int p = 0;
         short[] sbuf = new short[10];

         AnimatedSprite[] result = new AnimatedSprite[subCount];

         for (int l = 0; l < result.length; l++)
         {
            AnimatedSprite as = new AnimatedSprite();
            result[l] = as;
            as.image = image;
            p = 0;
            // パラメータは種類ごとに全スプライト分並んでいる
            for (j = 0; j < sbuf.length; j++)
            {
               i = valueWidths[j] - 1;
               len = 0;

               if (i >= 0)
               {
                  // Values are stored column by column, so the value for sprite l lies at p plus l
                  // times the width; the position then moves past all subCount entries.
                  int pos = p + (l << (i));
                  if (i == 0)
                  {
                     len = paramSet[pos];
                     // Values 0, 1, 6 and 7 keep the sign of their byte; a byte 0xFF reads as -1
                     // there and as 255 elsewhere.
                     if (j > 1 && j != 6 && j != 7)
                     {
                        // 0, 1, 6, 7 番目以外は符号なし
                        len &= 0xff;
                     }
                  }
                  else
                  {
                     len = ((int)paramSet[pos] & 0xff) << 8;
                     len |= ((int)paramSet[pos + 1] & 0xff);
                  }
                  p = pos + ((subCount - l) << i);
               }

               sbuf[j] = (short)len;
            }

            as.setParams(sbuf);
         }

         return result;
      }
      catch (Exception e) { }
      // Any read or format error gives null rather than an exception.
      return null;
   }

   public static Image createImage(byte[] data, int offset, int length)
   {
      return Image.createImage(data, offset, length);
   }

   public static Image getImage(int id) {
      return loadImage(id, null);
   }

   public static Image loadImage(int id, byte[] patch)
   {
      Image im = null;

      RpArchive.selectBank(id);
      id = id & 0x3ff;
      int addr = entryOffset(id);

      // パレットを差し替え
      applyPatch(payload, addr, patch);

      im = createImage(payload, addr, entrySizes[id]);

      // パレットを元に戻す
      applyPatch(payload, addr, patch);

      return im;
   }

   /*
    * PNG データの PLTE チャンクの内容と patch の内容を交換する
    */
   private static void applyPatch(byte[] buf, int off, byte[] patch)
   {
      if (patch != null)
      {
         DataInputStream stream = null;
         stream = openSlice(buf, off, buf.length - off);
         try
         {
            if (findChunk(stream) != -1)
            {
               int ref = 0;
               int p = 0;
               p = off + chunkOffset;
               byte pb = 0x00;
               // * 配列参照交換
               for(ref = 0; ref < patch.length; ref++)
               {
                  // Swapping, not copying, leaves the original palette in patch so the second call
                  // can restore it.
                  pb = buf[p];
                  // swap
                  buf[p++] = patch[ref];
                  patch[ref] = pb;
               }
               return;
            }
         }
         catch (Exception e) { }
      }
   }

   /*
    * エントリの PLTE チャンクの内容と CRC を読み出す
    */
   public static byte[] loadRaw(int id)
   {
      byte[] b = null;
      DataInputStream stream = openStream(id);

      try {

         // Length plus 4 reads the palette data together with its CRC.
         int eL = findChunk(stream);
         if (eL >= 0x00)
         {
            b = new byte[eL + 4];
            stream.readFully(b);
         }

      }
      catch (Exception e) { }

      return b;
   }

   /*
    * PNG データ先頭のストリームから PLTE チャンクを探す
    *
    * @param stream PNG データ先頭のストリーム
    * @return PLTE チャンクのデータ長, 見つからなければ -1
    */
   private static int findChunk(DataInputStream stream) throws IOException
   {
      // Skips the 8-byte PNG signature; chunkOffset ends at the start of the PLTE data.
      stream.skip(8);
      chunkOffset = 8;

      boolean chunkSig = false;
      int chunkData = -1;
      int chunkType = -1;

      for (;;) {

         chunkData = stream.readInt();
         chunkType = stream.readInt();
         chunkOffset += 8;

         if (0x504C5445 == chunkType) // PLTE
         {
            chunkSig = true;
            break;
         }

         if (0x49454E44 == chunkType) { break; } // IEND

         // Moves past the data and the 4-byte CRC to the next chunk header.
         stream.skip(4 + chunkData);
         chunkOffset += 4 + chunkData;
      }

      return chunkSig ? chunkData : -1;
   }

   public static byte[] loadBytes(int id)
   {
      selectBank(id);
      id = id & 0x3ff;
      byte[] b = new byte[entrySizes[id]];
      System.arraycopy(payload, entryOffset(id), b, 0, b.length);
      return b;
   }

   public static DataInputStream openStream(int id)
   {
      RpArchive.selectBank(id);
      id = id & RpArchive.ENTRY_ID_MASK;
      int addr = entryOffset(id);
      return openSlice(payload, addr, entrySizes[id]);
   }

   /**
    * Offsets are sums of earlier sizes, so the cost grows with the id; for example sizes 10 and 20
    * put entry 2 at 30.
    */
   private static int entryOffset(int id)
   {
      int a = 0;
      int i = id;
      while (--i >= 0)
      {
         a += entrySizes[i];
      }
      return a;
   }
/**
 * パッケージの指定ＩＤが属するバンク領域を選択し bank として設定する
 */
   public static void selectBank(int id)
   {
      // Bits above the low ten select the bank file, for example id 0x805 is entry 5 of "/RP2.rp";
      // bank 0 never triggers a switch.
      int stage = id >> 10;
      if (stage != 0x00 && stage != currentBank)
      {
         // Clears the current bank first; a failed load leaves the tables null and the stage not
         // marked as loaded, so the next request for it loads it again.
         loadBank((DataInputStream)null);
         if (stage > 0) {
            try {
               StringBuffer buf = pathBuffer;
               buf.setLength(0);
               buf.append('/').append("RP").append(stage).append(".rp");
               String rp = buf.toString();
               DataInputStream is = new DataInputStream(getInstance().getClass()
               .getResourceAsStream(rp));
               if (loadBank(is))
                  currentBank = stage;
               is.close();
               is = null;
            }
            catch (Exception e) { }
         }
      }
   }

/**
 * エントリリスト解析 - エントリデータ領域読み込み
 *
 * 1 byte : エントリサイズ幅フラグ (下位ビット 0: 2 byte, 1: 4 byte)
 * 2 byte : エントリ数
 * エントリサイズ表, エントリ属性表 (1 byte * エントリ数)
 * 4 byte : データ長, データ
 *
 * @param bis グローバル取得用ストリーム
 * @return 読み込みに成功したら true
 */
   public static boolean loadBank(DataInputStream bis)
   {
      DataInputStream is = bis;
      int i, m, p, total, count;
      byte[] sizeBuf;

      entrySizes = null;
      entryTypes = null;
      payload = null;

      did: {
         if (is == null)
         {
            currentBank = -1;
            break did;
         }

         currentBank = 0x00;

         try
         {
            // The low bit of the first byte picks 2 or 4 bytes per size, read big-endian.
            p = ((is.read() & 0x01) + 1) << 1; // エントリサイズのバイト幅
            count = (int)is.readChar();
            sizeBuf = new byte[count * p]; is.readFully(sizeBuf); // 一時領域へ読み出し

            entrySizes = new int[count];  // エントリサイズ領域

            for(m = 0, i = 0, total = 0; i < entrySizes.length; i++)
            {
               for(int k = p - 1; k >= 0; k--)
               {
                  entrySizes[i] |= (sizeBuf[m++] & 0xff) << (k << 3); // k(*8)
               }
               // The total is computed but the payload length comes from its own field.
               total += entrySizes[i];
            }

            entryTypes = new byte[count];  // エントリ属性領域
            is.readFully(entryTypes);

            payload = new byte[is.readInt()]; // データ領域
            is.readFully(payload);

            return true;
         }
         catch (Exception e) { }
      }
      return false;
   }

   public static DataInputStream openSlice(byte[] buf, int offset, int length)
   {
      return new DataInputStream(new ByteArrayInputStream(buf, offset, length));
   }

   /*
    * 各エントリの PLTE チャンクの有無とバイト幅フラグ
    */
   private static boolean[] fieldFlags;

   /*
    * findChunk で見つけたチャンクデータのオフセット
    */
   private static int chunkOffset;

   /*
    * リソースパス組み立て用
    */
   private static StringBuffer pathBuffer = new StringBuffer(8);

   public static int[] entrySizes;
   public static byte[] payload;
   public static int currentBank = -1;
   public static byte[] entryTypes;

}
