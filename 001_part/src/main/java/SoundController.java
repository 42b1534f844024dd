/**
 * Sound ids index fixed-size tables, so ids must lie in 0 to the managed count minus one;
 * releaseSound takes -1 to mean all.
 */
public interface SoundController
{
   boolean isEnabled();

   void setEnabled(boolean enabled);

   void loadSound(int sndId, int resId, int maxLoopCount, int priority);

   void loadSoundData(int sndId, byte[] dataBuf,
         byte format, int maxLoopCount, int priority);

   void releaseSound(int sndId);

   void playSound(int slot, int sndId);

   void stopSound(int slot);
}
