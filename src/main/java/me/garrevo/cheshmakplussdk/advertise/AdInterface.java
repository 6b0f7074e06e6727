package me.garrevo.cheshmakplussdk.advertise;

/**
 * The calls an own web ad page (chsh) makes through its JavaScript interface; WebViewHandler
 * implements them.
 */
public interface AdInterface {

    /**
     * The page calls these on the WebView's JavaScript thread, not the main thread, so view work
     * has to be posted.
     */
    void close();

    void alert(String msg);

    boolean isPackageInstalled(String packageName);

    void onAdLoaded(String jsonStr);

    void onAdFailedToLoad();

    boolean isLandscape();

    void action(String jsonString);

    void clicked(String jsonString);

    int getGarrevoVersion();

    int getGarrevoPlusVersion();

    String getCarrierName();

    void loadInParallel(String jsonString);

    void sendEvent(String packageName, String jsonString);
}
