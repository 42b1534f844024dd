/*
 * Stand-in for the device API JSR-256 (javax.microedition.sensor), which MicroEmulator does not
 * serve: only the members that the programs call. The one sensor is
 * org.microemu.cldc.sensor.Connection.
 */
package javax.microedition.sensor;

public interface ChannelInfo
{
    public String getName();
}
