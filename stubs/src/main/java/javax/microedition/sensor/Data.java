/*
 * Stand-in for the device API JSR-256 (javax.microedition.sensor): one channel's samples.
 */
package javax.microedition.sensor;

public interface Data
{
    public ChannelInfo getChannelInfo();

    public int[] getIntValues();
}
