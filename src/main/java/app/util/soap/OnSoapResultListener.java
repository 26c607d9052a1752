package app.util.soap;

/**
 * Gets a web service call's result text on the main thread; null when the call failed or brought
 * no result.
 */
public interface OnSoapResultListener {
    /**
     * Called once per call, failure included, so result must be checked for null.
     */
    void onResult(String result);
}
