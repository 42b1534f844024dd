import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
  * 複数サウンドの読み込みと再生を管理する Player 実装
  */
public class SoundPlayer implements Runnable, SoundController{

   // 再生開始後に次の操作を受け付けるまでの時間 (ms)
   private final static int MIN_INTERVAL = 75;
   // 停止後に次の再生を開始するまでの時間 (ms)
   private final static int MIN_INTERVAL2 = 250;

   // サウンド設定を保持する画面
   private GameDisplay owner;

   // 使用するプレイヤー数
   private int soundCount;
   private Player currentPlayer;
   // 再生予約中データインデックス
   private int pendingIndex;
   // 再生中データインデックス
   private int currentIndex;
   // 再生開始時刻
   private long lastStartTime;
   // 停止時刻
   private long lastStopTime;
   // 停止要求フラグ
   private boolean stopRequested;
   // 終了判定
   private volatile boolean shutdownFlag;

   // 音量
   private int volume = 100;
   private int spareIndexA = -1;
   private int spareIndexB = -1;

   // アーカイブエントリ or 動的読み込みデータ断片
   private byte[][] soundData;

   // プレイヤー断片
   private Player[] players;
   // ループ回数
   private int[] loopCounts;
   // 優先順位
   private int[] priorities;
   // データタイプ
   private byte[] soundTypes;
   // 外部ファイル指定用
   private String[] soundLocators;

   public synchronized void shutdown()
   {
      if (!shutdownFlag)
      {
         shutdownFlag = true;
         releaseSound(-1);
      }
   }

   public boolean isEnabled()
   {
      owner.syncSettings(false);
      return shutdownFlag || !owner.soundEnabled ? false : true;
   }

   public void setEnabled(boolean enabled)
   {
      if (isEnabled() != enabled)
      {
          stopSound(-1);
          owner.soundEnabled = enabled;
          owner.syncSettings(true);
      }
   }

   /**
     * データ形式のタイプとMIMEタイプの整合
     */
   public String getMimeType(byte type)
   {
      return
         (type == RpArchive.SND_TYPE_WAV) ? "audio/x-wav" :
         (type == RpArchive.SND_TYPE_MP3) ? "audio/mpeg" :
         (type == RpArchive.SND_TYPE_AMR) ? "audio/amr" :
         (type == RpArchive.SND_TYPE_TNE) ? "audio/x-tone-seq" :
         (type == RpArchive.SND_TYPE_MLD) ? "audio/imelody" :
         "audio/midi";
   }

   /**
     * 予約されたサウンドを再生する
     */
   public synchronized void run()
   {
      // Runs as a polled task: it plays at most one pending request per call and returns early
      // while either interval guard holds.
      // A stop put off by stopSound is carried out once MIN_INTERVAL has passed.
      if (stopRequested) this.stopSound(0);
      if (!isEnabled()) return;

      int playIndex = pendingIndex;
      if (playIndex < 0) return;
      int ms = (int)(System.currentTimeMillis() - lastStartTime);
      if (ms < MIN_INTERVAL) return; // 連続呼び出し抑制

      if (currentIndex >= 0) // 再生中データを明示的に停止
      {
         this.stopSound(0);
      }

      // 停止直後は予約を残して再生を保留
      ms = (int)(System.currentTimeMillis() - lastStopTime);
      // Keeps the request pending so that a later call plays it once 250 ms have passed since the
      // last stop.
      if (ms < MIN_INTERVAL2)
      {
         pendingIndex = playIndex;
         return;
      }
      pendingIndex = -1;

      Player player = players[playIndex];
      // A released or closed player is rebuilt from the stored bytes, or from the locator when no
      // bytes are kept.
      if (player == null || player.getState() == Player.CLOSED)
      {
         try
         {
            if (soundData[playIndex] == null) // 外部ファイル方式
            {
               player = Manager.createPlayer(soundLocators[playIndex]);
            }
            else // 動的ロード方式
            {
               player = Manager.createPlayer(new ByteArrayInputStream(soundData[playIndex]), getMimeType(soundTypes[playIndex]));
            }
            players[playIndex] = player;
         }
         catch (Throwable t)
         {
         }
      }

      try
      {
         // If the player cannot be created or prefetched the request is dropped, since
         // pendingIndex was already cleared.
         player.prefetch();
      }
      catch (Throwable t)
      {
         return;
      }

      try
      {
         player.setMediaTime(0);
      }
      catch (Throwable t) { }

      try
      {
         player.setLoopCount(loopCounts[playIndex]);
      }
      catch (Throwable t) { }

      VolumeControl ctrl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
      if (ctrl != null)
      {
         ctrl.setLevel(volume);
      }

      try
      {
         player.start();
      }
      catch (Throwable t)
      {
         return;
      }

      // Recorded only after a successful start, so a failed start does not hold back the next
      // request by MIN_INTERVAL.
      lastStartTime = System.currentTimeMillis();

      currentIndex = playIndex;
      currentPlayer = player;
   }

   /*
    * アーカイブのリソースからサウンドを読み込む
    * ループ回数, 重要度も定義させる
    */
   public synchronized void loadSound(int sndId, int resId, int loopCnt, int pri)
   {
      if (shutdownFlag) return;

      // Any existing player and data for this id are released first so reloading does not leave an
      // old player open.
      if (players[sndId] != null || soundData[sndId] != null || soundLocators[sndId] != null)
      {
         releaseSound(sndId);
      }

      loopCounts[sndId] = loopCnt;
      priorities[sndId] = pri;

      try
      {
         // 純メモリベースの取得
         byte[] dataBuf = RpArchive.loadBytes(resId);
         // Sound type comes from the archive entry table, using only the low ten bits of the
         // resource id.
         soundTypes[sndId] = RpArchive.entryTypes[resId & RpArchive.ENTRY_ID_MASK];
         soundData[sndId] = dataBuf;
         players[sndId] = Manager.createPlayer(new ByteArrayInputStream(dataBuf), getMimeType(soundTypes[sndId]));

         // Realize and prefetch happen at load time so playback later starts with less delay;
         // failures are swallowed and leave the slot partly set.
         players[sndId].realize();

         players[sndId].prefetch();
      }
      catch (Throwable t)
      {
      }
   }

   /*
    * 動的生成サウンドデータの一時保持と事前読み込み
    * @param data 生成したデータ
    * @param type データタイプ
    * @param loopCnt ユーザ設定ループ回数
    * @param pri ユーザ設定重要度
    */
   public synchronized void loadSoundData(int sndId, byte[] data, byte type, int loopCnt, int pri)
   {
      if (shutdownFlag) return;

      if (players[sndId] != null || soundData[sndId] != null || soundLocators[sndId] != null)
      {
         releaseSound(sndId);
      }

      loopCounts[sndId] = loopCnt;
      priorities[sndId] = pri;

      try
      {
         // 純メモリベースの取得
         soundTypes[sndId] = type;
         soundData[sndId] = data;
         players[sndId] = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(type));

         players[sndId].realize();

         players[sndId].prefetch();
      }
      catch (Throwable t)
      {
      }
   }

   /*
    * sndId == -1 で 全サウンド破棄
    */
   public synchronized void releaseSound(int sndId)
   {
      if (sndId == -1)
      {
         // 全サウンド開放
         for (int slot = 0; slot < soundCount; slot++)
         {
            this.releaseSound(slot);
         }
         return;
      }

      // A sound that is playing or pending is stopped before its player is closed.
      if (currentIndex == sndId || pendingIndex == sndId)
      {
         this.stopSound(0);
      }
      if (players[sndId] != null)
      {
         players[sndId].close();
         players[sndId] = null;
      }

      // With keepSoundData set the bytes survive, so run can later rebuild a player for this id.
      if (!owner.keepSoundData)
      {
         soundData[sndId] = null;
         soundLocators[sndId] = null;
      }
   }

   /*
    * サウンドの再生を予約する
    */
   public synchronized void playSound(int slot, int sndId)
   {
      if (!isEnabled()) return;

      if (soundData[sndId] == null && soundLocators[sndId] == null)
      {
         return;
      }

      // 前予約より当要求が重要でなければ何もしない
      if (pendingIndex >= 0)
      {
         // A higher number means higher priority; on equal priority the newer request replaces the
         // pending one.
         if (priorities[pendingIndex] > priorities[sndId])
         {
            return;
         }
      }

      int cur = currentIndex;
      Player player = currentPlayer;
      if (player != null)
      {
         if (player.getState() == Player.STARTED) // 再生中に判定
         {
            if (priorities[cur] > priorities[sndId])
            {
               // このサウンドより現在再生中の断片が重要度が高い場合
               // そのまま再生断片を維持
               return;
            }
         }
      }

      this.stopRequested = false;

      // Only records the request; the sound actually starts when run is next called.
      pendingIndex = sndId;
   }

   /**
     * 再生中のサウンドを停止し予約を取り消す
     */
   public synchronized void stopSound(int slot)
   {
      if (currentPlayer != null)
      {
         int ms = (int)(System.currentTimeMillis() - lastStartTime);
         // A stop within 75 ms of a start only sets a flag and returns, leaving currentIndex and
         // pendingIndex unchanged; run stops the sound later, unless a new request clears the flag.
         if (ms < MIN_INTERVAL) // 再生に入ってない可能性
         {
            stopRequested = true;
            return;
         }

         this.stopRequested = false;
         try
         {
            if (currentPlayer.getState() == Player.STARTED)
            {
               // deallocate is used instead of close so the same player can be prefetched and
               // started again.
               currentPlayer.deallocate();
               lastStopTime = System.currentTimeMillis();
            }
         }
         catch (Throwable t) { }
         currentPlayer = null;
      }

      pendingIndex = -1;
      currentIndex = -1;
   }

   /**
     * 再生管理インスタンス soundCount は管理するサウンド数
     */
   public SoundPlayer(GameDisplay owner, int soundCount){

      this.owner = owner;
      this.pendingIndex = -1;
      this.currentIndex = -1;
      // Timestamps start in the past so the first play is not held back by either interval.
      this.lastStartTime = System.currentTimeMillis() - MIN_INTERVAL;
      this.lastStopTime = System.currentTimeMillis() - MIN_INTERVAL2;

      this.soundCount = soundCount;

      loopCounts = new int[soundCount];
      priorities = new int[soundCount];
      soundTypes = new byte[soundCount];
      soundData = new byte[soundCount][];
      soundLocators = new String[soundCount];
      players = new Player[soundCount];

      // Registers itself with the owner, which also holds the enable setting and keepSoundData.
      owner.soundPlayer = this;
   }
}
