package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in (the WebView): keeps every script the app evaluates, Capacitor's answers among them. */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
    static final Queue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Unlike Android, stores every script in one queue shared across instances.
        SCRIPTS.add(script);
    }
}
