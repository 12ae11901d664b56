/*
 * The app's start under Robolectric as its host: the launcher intent from the manifest creates
 * MainActivity, the bridge loads, and what came up is printed. README's start command runs it.
 */
package br.com.talvirex.efortes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IniciarAppTest {

    /** The host's part: a System WebView as a phone has one, which Capacitor checks on load. */
    static MainActivity iniciar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent lancar = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("br.com.talvirex.efortes");
        return Robolectric.buildActivity(MainActivity.class, lancar).setup().get();
    }

    @Test
    public void abrePortalComPluginEChromeClient() {
        MainActivity activity = iniciar();
        WebView web = activity.getBridge().getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("MainActivity: " + activity.getLocalClassName());
        System.out.println("URL: " + url);
        System.out.println("Plugin: " + activity.getBridge().getPlugin("FortesNativo"));
        System.out.println("JS: " + shadowOf(web).getJavascriptInterface("EFortesNativo"));
        System.out.println("Chrome client: " + shadowOf(web).getWebChromeClient());
        assertEquals("https://portal.empresa.example/efortes/", url);
        assertNotNull(activity.getBridge().getPlugin("FortesNativo"));
        assertTrue(shadowOf(web).getJavascriptInterface("EFortesNativo") instanceof PonteJs);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof FortesChromeClient);
    }
}
