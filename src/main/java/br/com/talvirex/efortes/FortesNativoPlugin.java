/*
 * Capacitor plugin that, on load, exposes a PonteJs object to page JavaScript as EFortesNativo. It
 * also registers the fortes_shim raw resource to run at document start on pages from ORIGEM. The
 * shim is read from the APK as UTF-8 on each load. When the WebView lacks document-start scripts,
 * only a warning is logged, and the bridge object is still added.
 */
package br.com.talvirex.efortes;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Plugin Capacitor {@code FortesNativo}: expõe {@link PonteJs} como {@code EFortesNativo} e
 * injeta o shim JS no início de cada documento da origem do portal.
 */
@CapacitorPlugin(name = "FortesNativo")
public class FortesNativoPlugin extends Plugin {

    /**
     * Only documents served from this exact origin get the shim; pages from other origins run
     * without it.
     */
    static final String ORIGEM = "https://portal.empresa.example";

    @Override
    public void load() {
        WebView webView = getBridge().getWebView();
        // A JavaScript interface added here becomes visible to pages loaded after this call. The
        // PonteJs gets the activity for dialogs, intents and file access.
        webView.addJavascriptInterface(new PonteJs(getActivity()), "EFortesNativo");

        // O shim precisa existir antes dos scripts da página: só o document-start garante isso.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, lerShim(), Collections.singleton(ORIGEM));
        } else {
            Logger.warn("FortesNativo", "WebView sem DOCUMENT_START_SCRIPT: atualize o Android System WebView");
        }
    }

    private String lerShim() {
        try (InputStream entrada = getContext().getResources().openRawResource(R.raw.fortes_shim);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // The resource is copied in 8 KB chunks until read no longer returns a positive count,
            // then decoded as one UTF-8 string.
            byte[] pedaco = new byte[8192];
            int lidos;
            while ((lidos = entrada.read(pedaco)) > 0) buffer.write(pedaco, 0, lidos);
            return buffer.toString(StandardCharsets.UTF_8.name());
        } catch (Exception erro) {
            // A missing or unreadable resource fails plugin load with an unchecked exception
            // instead of running pages without the shim.
            throw new IllegalStateException("fortes_shim.js ausente no APK", erro);
        }
    }
}
