/*
 * Stand-in for the device API JSR-256 (javax.microedition.sensor): receives a sensor's samples.
 */
package javax.microedition.sensor;

public interface DataListener
{
    public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
