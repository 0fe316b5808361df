package com.belsatra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.belsatra.api.ApiServer;
import com.belsatra.sdk.map.BeCoWebAppInterface;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: the API server's stand-in, the map page, the BLE radio and the user's clicks.
 */
public final class Host {

    private static ApiServer server;

    /**
     * A WebView that keeps every script sent to the page.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Starts the API server's stand-in on stubs/site, on the port of be_api_url.
     */
    public static void startServer(String token) throws Exception {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.be_api_url)).getPort();
        server = new ApiServer(new File("stubs/site"), token, port);
    }

    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for five seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(ViewGroup map) {
        return (WebView) map.getChildAt(0);
    }

    public static BeCoWebAppInterface page(ViewGroup map) {
        return (BeCoWebAppInterface) shadowOf(webView(map)).getJavascriptInterface("BENativeInterface");
    }

    /**
     * Plays the page once the map view loads it: it finishes loading and reports the map drawn.
     */
    public static void playPage(ViewGroup map) throws InterruptedException {
        WebView webView = webView(map);
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        page(map).onMapRendered();
        idle();
    }

    /**
     * The radio hears an iBeacon of the site's UUID.
     */
    public static void hear(int major, int minor) {
        UUID uuid = UUID.fromString("7d1a6c3e-2b4f-4e8a-9c5d-0f6e1a2b3c4d");
        ByteBuffer frame = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        ScanResult result = new ScanResult(manager.getAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(frame.array()), -60, 0L);
        for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /**
     * Clicks the first shown and enabled view under root with that text, and says whether it did.
     */
    public static boolean click(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            boolean clicked = root.isEnabled() && root.performClick();
            idle();
            return clicked;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
