/*
 * Stand-in for the device API JSR-256 (javax.microedition.sensor): what a sensor is and where
 * it is opened.
 */
package javax.microedition.sensor;

public interface SensorInfo
{
    public String getUrl();

    public ChannelInfo[] getChannelInfos();
}
