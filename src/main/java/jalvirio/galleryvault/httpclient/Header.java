package jalvirio.galleryvault.httpclient;

/**
 * One response header, as handed to a ResponseHandler.
 */
public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
