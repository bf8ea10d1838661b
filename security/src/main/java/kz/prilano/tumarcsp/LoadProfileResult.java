package kz.prilano.tumarcsp;

/**
 * Outcome of ProfileLoader.loadProfile: the provider handle opened on the profile (0 when it could
 * not be opened) and the profile URL it was opened with, including any serial number and password
 * added to it.
 */
public class LoadProfileResult {

    private Number hProv;
    private String url;

    /**
     * The failed result: no handle and no URL.
     */
    public LoadProfileResult() {
        this(0, null);
    }

    public LoadProfileResult(Number hProv, String url) {
        this.hProv = hProv;
        this.url = url;
    }

    public Number getHProv() {
        return hProv;
    }

    public String getUrl() {
        return url;
    }
}
