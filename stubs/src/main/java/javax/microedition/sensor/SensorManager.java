/*
 * Stand-in for the device API JSR-256 (javax.microedition.sensor): finds the one sensor this
 * stand-in has, a user acceleration sensor (org.microemu.cldc.sensor.Connection).
 */
package javax.microedition.sensor;

import org.microemu.cldc.sensor.Connection;

public class SensorManager
{
    public static SensorInfo[] findSensors(String quantity, String contextType)
    {
        if (Connection.QUANTITY.equals(quantity) && (contextType == null || Connection.CONTEXT.equals(contextType)))
            return new SensorInfo[] { Connection.INFO };
        return new SensorInfo[0];
    }
}
