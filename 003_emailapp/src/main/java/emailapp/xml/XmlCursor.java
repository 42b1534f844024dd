package emailapp.xml;

/** Where a scan through XML text stands, and the text of the element last found. */
public final class XmlCursor {

    /**
     * Index just past the element last found, where the next search starts.
     */
    public int position;
    public String text;
}
