package com.renbenor.androidclient;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does only what the host's browser does for the login page the WebView was told to load: fetch
 * it, post its form, keep the cookie the server sets in CookieManager and report each navigation
 * to the WebView's own client.
 */
final class WebSignIn {

    static void signIn(WebView webView, String user, String password) throws Exception {
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = read((HttpURLConnection) new URL(pageUrl).openConnection());
        client.onPageFinished(webView, pageUrl);

        String action = attribute(page, "form", "action");
        String form = "ReturnUrl=" + URLEncoder.encode(attribute(page, "input type=\"hidden\" name=\"ReturnUrl\"", "value"), "UTF-8")
                + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        URL postUrl = new URL(new URL(pageUrl), action);
        HttpURLConnection post = (HttpURLConnection) postUrl.openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        read(post);
        String cookie = post.getHeaderField("Set-Cookie");
        if (cookie != null) {
            CookieManager.getInstance().setCookie(postUrl.toString(), cookie);
        }
        String location = post.getHeaderField("Location");
        if (location != null) {
            client.shouldOverrideUrlLoading(webView, location);
        } else {
            client.onPageFinished(webView, postUrl.toString());
        }
    }

    private static String attribute(String html, String tag, String name) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "[^>]*?\\s" + name + "=\"([^\"]*)\"").matcher(html);
        if (!m.find()) {
            throw new AssertionError("no " + name + " of <" + tag + "> in " + html);
        }
        return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                all.write(buf, 0, n);
            }
        }
        return all.toString("UTF-8");
    }
}
