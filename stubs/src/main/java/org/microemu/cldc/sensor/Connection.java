/*
 * Stand-in for a device's acceleration sensor (JSR-256), which MicroEmulator does not have.
 * MicroEmulator opens a "sensor:" URL through this class (org.microemu.cldc.<scheme>.Connection).
 * There is no hardware: a test feeds the samples with feed(x, y, z), which hands them to the
 * listener of the open connection, one Data per axis.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection
{
    public static final String QUANTITY = "acceleration";
    public static final String CONTEXT = "user";
    private static final String URL = "sensor:" + QUANTITY + ";contextType=" + CONTEXT;

    private static final ChannelInfo[] CHANNELS = { new Axis("axis_x"), new Axis("axis_y"), new Axis("axis_z") };

    public static final SensorInfo INFO = new SensorInfo()
    {
        public String getUrl()
        {
            return URL;
        }

        public ChannelInfo[] getChannelInfos()
        {
            return CHANNELS;
        }
    };

    private static Connection opened;
    private DataListener listener;

    public javax.microedition.io.Connection open(String name)
    {
        opened = new Connection();
        return opened;
    }

    /**
     * bufferSize is ignored here, so feed sends one value per channel each time; a JSR-256 sensor
     * buffers bufferSize values per channel before each dataReceived call.
     */
    public void setDataListener(DataListener listener, int bufferSize)
    {
        this.listener = listener;
    }

    public void close()
    {
        listener = null;
    }

    /** Hands one sample (x, y, z) to the listener of the sensor last opened; false if none listens. */
    public static boolean feed(int x, int y, int z)
    {
        Connection sensor = opened;
        if (sensor == null || sensor.listener == null)
            return false;
        int[] values = { x, y, z };
        Data[] data = new Data[3];
        for (int i = 0; i < 3; i++)
            data[i] = new Sample(CHANNELS[i], values[i]);
        sensor.listener.dataReceived(sensor, data, false);
        return true;
    }

    private static class Axis implements ChannelInfo
    {
        private final String name;

        Axis(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    private static class Sample implements Data
    {
        private final ChannelInfo channel;
        private final int value;

        Sample(ChannelInfo channel, int value)
        {
            this.channel = channel;
            this.value = value;
        }

        public ChannelInfo getChannelInfo()
        {
            return channel;
        }

        public int[] getIntValues()
        {
            return new int[] { value };
        }
    }
}
