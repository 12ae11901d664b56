/*
 * The app's start under Robolectric as its host: the launcher intent from the manifest creates
 * MainActivity, the bridge loads, and what came up is printed. README's start command runs it.
 */
package br.com.talvirex.efortes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.webkit.WebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test starts its own activity through iniciar(), so a test never sees another test's
 * WebView, dialogs or started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarAppTest {

    /** The host's part: a System WebView as a phone has one, which Capacitor checks on load. */
    static MainActivity iniciar() {
        // The package info set here is what the WebView shadow reports as the phone's current
        // WebView package when the bridge checks for one during load.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The launcher intent comes from the package manager, so the start depends on the manifest
        // declaring MainActivity as the launcher for this package.
        Intent lancar = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("br.com.talvirex.efortes");
        // setup() takes the activity through create, start, resume and visible, so the bridge has
        // already built its WebView and issued the first load when this returns.
        return Robolectric.buildActivity(MainActivity.class, lancar).setup().get();
    }

    @Test
    public void abrePortalComPluginEChromeClient() {
        MainActivity activity = iniciar();
        WebView web = activity.getBridge().getWebView();
        // Right after setup, the last loaded URL is the one the bridge opened at start, because no
        // page has loaded anything else yet.
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("MainActivity: " + activity.getLocalClassName());
        System.out.println("URL: " + url);
        System.out.println("Plugin: " + activity.getBridge().getPlugin("FortesNativo"));
        System.out.println("JS: " + shadowOf(web).getJavascriptInterface("EFortesNativo"));
        System.out.println("Chrome client: " + shadowOf(web).getWebChromeClient());
        // The comparison is exact, so the trailing slash is part of the expected start URL.
        assertEquals("https://portal.empresa.example/efortes/", url);
        assertNotNull(activity.getBridge().getPlugin("FortesNativo"));
        // The page-side name EFortesNativo has to be bound to a PonteJs instance; PonteJsTest
        // fetches the same object under that name.
        assertTrue(shadowOf(web).getJavascriptInterface("EFortesNativo") instanceof PonteJs);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof FortesChromeClient);
    }

    @Test
    public void pluginSemDocumentStartSoAvisa() throws Exception {
        // Capacitor logs only in a debuggable app; the host's WebView has no document-start scripts.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable flag has to be set before the activity is built, because the warning is
        // logged while the plugin loads.
        MainActivity activity = iniciar();
        assertTrue(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("EFortesNativo") instanceof PonteJs);
        // The tag is matched by its end, so a prefix the logger puts before the plugin name does
        // not break the check.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.WARN
            && log.tag.endsWith("FortesNativo") && log.msg.contains("DOCUMENT_START_SCRIPT")));
        // The shim that a WebView with document-start scripts gets ships in the APK.
        String shim = new String(activity.getResources().openRawResource(R.raw.fortes_shim).readAllBytes(), "UTF-8");
        // Besides the warning, the raw resource has to exist and define window.EFortesNativo for
        // WebViews that do run document-start scripts.
        assertTrue(shim.contains("window.EFortesNativo"));
    }

    @Test
    public void voltarFechaModalVoltaHistoricoOuVaiParaTras() {
        MainActivity activity = iniciar();
        WebView web = activity.getBridge().getWebView();
        web.loadUrl("https://portal.empresa.example/efortes/pedidos.html");
        shadowOf(web).setCanGoBack(true);
        // Back is sent through the dispatcher, so the activity's registered callback runs and asks
        // the page by evaluating JavaScript before it decides.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The answer "true" means the page dealt with back itself, so no history step is taken.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        // With "false" and history available, the WebView goes back once and the task stays in
        // front.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        // The same callback is fired again after canGoBack is turned off, which shows it reads
        // canGoBack when the answer arrives, not when back was pressed.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void voltarNaRaizVaiParaTras() {
        MainActivity activity = iniciar();
        WebView web = activity.getBridge().getWebView();
        // This page counts as the root even with a query string: history exists, yet back sends
        // the task to the background instead of calling goBack.
        web.loadUrl("https://portal.empresa.example/efortes/dashboard.html?x=1");
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** A page's file input that accepts the given type, without capture. */
    private static WebChromeClient.FileChooserParams entrada(String tipo) {
        // The stub asks for a single file (MODE_OPEN) without capture, and its createIntent is
        // what a default chooser would start for that accept type.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{tipo}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(tipo); }
        };
    }

    @Test
    public void entradaDeImagemOfereceGaleriaECamera() {
        MainActivity activity = iniciar();
        WebView web = activity.getBridge().getWebView();
        WebChromeClient cliente = shadowOf(web).getWebChromeClient();
        List<Object> respostas = new ArrayList<>();
        WebChromeClient.FileChooserParams soImagem = entrada("image/*");

        // true means the chrome client took the callback and will answer it later.
        assertTrue(cliente.onShowFileChooser(web, respostas::add, soImagem));
        Intent escolha = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first initial intent in the chooser is the camera capture, and its output Uri is
        // where the photo will be written.
        Intent camera = (Intent) escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri has to come from the app's FileProvider authority so the camera app can
        // write to it.
        assertEquals("br.com.talvirex.efortes.fileprovider", foto.getAuthority());
        assertTrue(foto.getPath().contains("fotos/pedido_"));

        // A second request answers the first with null; OK with no data gives the camera file.
        cliente.onShowFileChooser(web, respostas::add, soImagem);
        // This second request replaces the first one while it is still open.
        escolha = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data intent is how a camera return looks, so the answer is the camera
        // output Uri.
        shadowOf(activity).receiveResult(escolha, Activity.RESULT_OK, null);
        // respostas[0] is the first request's callback, answered with null when the second request
        // took over.
        assertNull(respostas.get(0));
        Uri camera2 = ((Intent) escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The answer uses the second chooser's own output Uri, so each request creates its own
        // photo file.
        assertEquals(camera2, ((Uri[]) respostas.get(1))[0]);

        Uri galeria = Uri.parse("content://galeria/1");
        cliente.onShowFileChooser(web, respostas::add, soImagem);
        escolha = shadowOf(activity).getNextStartedActivityForResult().intent;
        // When the result carries a data Uri, that gallery Uri is the answer instead of the camera
        // file.
        shadowOf(activity).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(galeria));
        assertEquals(galeria, ((Uri[]) respostas.get(2))[0]);

        cliente.onShowFileChooser(web, respostas::add, soImagem);
        escolha = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(escolha, Activity.RESULT_CANCELED, null);
        // A cancel answers null, not an empty array.
        assertNull(respostas.get(3));
        // Four requests and four answers: every callback was answered exactly once, with none left
        // open or answered twice.
        assertEquals(4, respostas.size());
    }

    @Test
    public void outraEntradaSegueOPadraoDoCapacitor() {
        MainActivity activity = iniciar();
        WebView web = activity.getBridge().getWebView();
        // For a non-image accept type the client still takes the callback, but it starts the
        // default picker.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, entrada("application/pdf")));
        Intent escolha = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is a plain GET_CONTENT with the page's type, not a chooser with a
        // camera option.
        assertEquals(Intent.ACTION_GET_CONTENT, escolha.getAction());
        assertEquals("application/pdf", escolha.getType());
    }
}
