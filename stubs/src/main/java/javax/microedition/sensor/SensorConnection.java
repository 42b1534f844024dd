/*
 * Stand-in for the device API JSR-256 (javax.microedition.sensor): an open sensor, as
 * Connector.open returns it for a sensor URL.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
    public void setDataListener(DataListener listener, int bufferSize);
}
