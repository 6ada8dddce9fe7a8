package stubs;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.company.AJAQUA.MainActivity;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android and the app's page (not this project's code): launches MainActivity under
 * Robolectric with the phone and devices of a scenario, and plays the page's part: it posts the
 * bridge messages the page's JavaScript would post to "androidBridge", reads Capacitor's answers
 * (window.Capacitor.fromNative) and answers window.__ajaquaOnBack. The main looper's clock follows
 * real time while the host waits, so the app's delayed tasks run when they are due.
 */
public final class Host implements AutoCloseable {
    public final Phone phone;
    public final ActivityController<MainActivity> controller;
    private final WebView webView;
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private Consumer<JSONObject> onAnswer = a -> {};
    private int nextCallbackId = 1;
    private long clock = System.nanoTime();

    private Host(Phone phone) {
        this.phone = phone;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        WebViewShadow.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        pump(100);
    }

    public static Host start(JSONObject scenario) throws Exception {
        return new Host(Phone.start(scenario));
    }

    /** Every answer of Capacitor goes to this consumer as it arrives. */
    public void onAnswer(Consumer<JSONObject> consumer) {
        onAnswer = consumer;
    }

    /** Posts a plugin call as the page does and returns its callbackId. */
    public String send(String method, JSONObject options) throws Exception {
        String id = String.valueOf(nextCallbackId++);
        JSONObject msg = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", "AjaquaSetup")
            .put("methodName", method)
            .put("options", options != null ? options : new JSONObject());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    /** Waits for Capacitor's answer to a call: {callbackId, methodName, success, data or error}. */
    public JSONObject await(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) {
            pump(10);
        }
        JSONObject a = answers.get(callbackId);
        if (a == null) {
            throw new IllegalStateException("no answer to call " + callbackId + " in " + timeoutMs + " ms");
        }
        return a;
    }

    public JSONObject call(String method, JSONObject options) throws Exception {
        return await(send(method, options), 150_000);
    }

    /** Presses back; the page's window.__ajaquaOnBack returns answer (null: returns nothing). */
    public JSONObject back(String answer) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> cb = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        cb.onReceiveValue(answer == null ? "null" : JSONObject.quote(answer));
        pump(20);
        return new JSONObject()
            .put("step", "back")
            .put("answer", answer == null ? JSONObject.NULL : answer)
            .put("toast", ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : JSONObject.NULL)
            .put("movedToBack", shadowOf(controller.get()).isTaskMovedToBack());
    }

    /** Lets time pass (real time, and the main looper's clock with it). */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            phone.answerPermissions(controller.get());
            String script;
            while ((script = WebViewShadow.SCRIPTS.poll()) != null) {
                String prefix = "window.Capacitor.fromNative(";
                if (script.startsWith(prefix)) {
                    try {
                        JSONObject a = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                        answers.put(a.getString("callbackId"), a);
                        onAnswer.accept(a);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    @Override
    public void close() {
        phone.close();
    }
}
