package unnamed;

/** A record of loosely typed slots; RecordBuffer gives them their meaning. */
public abstract class RecordBase {
    public Object[] slots;

    /**
     * The slot count is fixed here, and every slot starts null.
     */
    protected RecordBase(int n) {
        slots = new Object[n];
    }
}
