package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import com.telnorel.publishsdk.api.YGPlatformEventHandler;
import com.telnorel.publishsdk.api.YGSDKPlatform;
import com.telnorel.publishsdk.internal.core.EventDispatcher;

import org.cocos2dx.javascript.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.PlatformServer;

/**
 * Stand-in for the Android device (Robolectric is the host): starts the stand-in server, launches
 * the manifest's launcher activity as Android does, starts each activity that the app asks for,
 * and takes typed lines: "CODE PARAMS" goes to JsBridge.jsToJava, "click TEXT" presses a button
 * or a link inside a text, "back" presses back, "page JSON" posts a message to the web page's
 * SJsToClient bridge. It prints each SDK event that MainActivity receives, each dialog and toast,
 * the clipboard's new text, each URL a web view loads and each page that goes away, and each
 * activity; the engine stand-in prints each script handed to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String EOF = "\u0004";

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<WebView, String> webUrls = new IdentityHashMap<>();
    private int toasts;
    private String clipboard;

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start(PlatformServer.HTTPS_PORT, PlatformServer.HTTP_PORT);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's manifest reader skips android:enableOnBackInvokedCallback: the host, as the
        // device, sets the flag from what the manifest that Robolectric reads says.
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        app.getApplicationInfo().setEnableOnBackInvokedCallback(Boolean.parseBoolean(
                new AndroidManifest(Paths.get(config.getProperty("android_merged_manifest")), null, null)
                        .getApplicationAttributes().get("android:enableOnBackInvokedCallback")));
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        boolean ended = false;
        while (!activities.isEmpty()) {
            step(2000);
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (EOF.equals(line)) {
                if (ended) {
                    break;
                }
                ended = true;
                lines.add(EOF);
                continue;
            }
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            command(line.trim());
        }
        System.out.println("[host] " + (activities.isEmpty() ? "app closed" : "input ended"));
        server.stop();
    }

    private void command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("click")) {
            View button = findText(rest);
            ClickableSpan link = button == null ? null : link(button, rest);
            if (button == null) {
                System.out.println("[host] no button " + rest);
            } else if (link != null) {
                // A tap on a link inside a text.
                link.onClick(button);
            } else {
                button.performClick();
            }
        } else if (parts[0].equals("back")) {
            // As Android 13+ does: the back callback that the activity registered, else onBackPressed.
            // Activity's own callback asks the system, which finishes an activity that another started.
            WindowOnBackInvokedDispatcher dispatcher =
                    top().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
            OnBackInvokedCallback callback = dispatcher.getTopCallback();
            if (callback == null) {
                top().onBackPressed();
            } else if (callback == ReflectionHelpers.getField(top(), "mDefaultBackCallback") && activities.size() > 1) {
                top().finishAfterTransition();
            } else {
                callback.onBackInvoked();
            }
        } else if (parts[0].equals("page")) {
            Object bridge = null;
            for (WebView view : webUrls.keySet()) {
                if (view.isAttachedToWindow()) {
                    bridge = Shadows.shadowOf(view).getJavascriptInterface("SJsToClient");
                }
            }
            if (bridge == null) {
                System.out.println("[host] no page with an SJsToClient bridge");
            } else {
                java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
                postMessage.setAccessible(true);
                postMessage.invoke(bridge, rest);
            }
        } else if (parts[0].matches("-?\\d+")) {
            JsBridge.jsToJava(Integer.parseInt(parts[0]), rest);
        } else {
            System.out.println("[host] commands: CODE PARAMS | click TEXT | back | page JSON");
        }
    }

    /** Runs the main looper for about the given time, printing what the app shows. */
    private void step(long millis) throws Exception {
        for (long spent = 0; spent < millis && !activities.isEmpty(); spent += 50) {
            // The device's clock keeps pace with this machine's.
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            watchEvents();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i).get();
                if (activity.isFinishing()) {
                    System.out.println("[activity] finished " + activity.getClass().getSimpleName());
                    activities.remove(i).pause().stop().destroy();
                    // What shows again comes to the front again.
                    printed.clear();
                    if (i > 0 && i == activities.size()) {
                        activities.get(i - 1).resume();
                    }
                }
            }
            printScreen();
        }
    }

    private void start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("[activity] nothing handles " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        System.out.println("[activity] started " + type.getSimpleName());
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        watchEvents();
        activities.add(controller.start().postCreate(null).resume().visible());
    }

    /** Puts a printer in front of the handler that the game set. */
    private void watchEvents() throws Exception {
        Field field = EventDispatcher.class.getDeclaredField("handler");
        field.setAccessible(true);
        final YGPlatformEventHandler handler = (YGPlatformEventHandler) field.get(EventDispatcher.getInstance());
        if (handler == null || handler instanceof Printer) {
            return;
        }
        YGSDKPlatform.getInstance().setEventHandler((Printer) (event, data) -> {
            System.out.println("[event] " + event + " " + (data == null ? "" : data));
            handler.onEvent(event, data);
        });
    }

    private interface Printer extends YGPlatformEventHandler {
    }

    private void printScreen() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printed.add(dialog)) {
                StringBuilder texts = new StringBuilder();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println("[dialog] " + texts);
            }
        }
        Set<WebView> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ActivityController<? extends Activity> controller : activities) {
            View root = controller.get().getWindow().getDecorView();
            findDialogX(root);
            findWebViews(root, shown);
        }
        for (WebView web : new ArrayList<>(webUrls.keySet())) {
            if (!shown.contains(web)) {
                System.out.println("[web] closed " + webUrls.remove(web));
            }
        }
        ClipData clip = ((ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        String text = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
        if (text != null && !text.equals(clipboard)) {
            clipboard = text;
            System.out.println("[clipboard] " + text);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void findDialogX(View view) {
        if (view.getClass().getName().startsWith("com.kongzue.dialogx")) {
            // One dialog: its outer view, without the DialogX views inside it.
            if (view.isShown() && printed.add(view)) {
                StringBuilder texts = new StringBuilder();
                collectTexts(view, texts);
                System.out.println("[dialog] " + texts);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findDialogX(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void findWebViews(View view, Set<WebView> shown) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            shown.add(web);
            String url = Shadows.shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(webUrls.put(web, url))) {
                System.out.println("[web] " + url);
                // The page loads as the device's WebView would load it.
                Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findWebViews(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private View findText(String text) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (!activities.isEmpty()) {
            roots.add(top().getWindow().getDecorView());
        }
        for (View root : roots) {
            View found = findText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && (text.contentEquals(((TextView) view).getText()) || link(view, text) != null)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The clickable span of a text whose own text is the given one, if any. */
    private static ClickableSpan link(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                    return span;
                }
            }
        }
        return null;
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }
}
