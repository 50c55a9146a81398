package com.raldetec.herdrconnect;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host's WebView: keeps every script the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** Scripts from index from on. */
    List<String> scripts(int from) {
        synchronized (scripts) { return new ArrayList<>(scripts.subList(Math.min(from, scripts.size()), scripts.size())); }
    }
}
