/*
 * Main Capacitor activity. It registers FortesNativoPlugin, puts FortesChromeClient on the bridge
 * WebView, and handles Back in a fixed order. First it asks the page to close the topmost open
 * modal; if none closed, the current URL decides between going back in history and sending the app
 * to the background.
 */
package br.com.talvirex.efortes;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar antes do super.onCreate, para o bridge carregar o plugin
        registerPlugin(FortesNativoPlugin.class);
        // The bridge and its WebView exist only after this call, so the chrome client is set after
        // it.
        super.onCreate(savedInstanceState);

        // Câmera do app para a foto do pedido (ver FortesChromeClient)
        getBridge().getWebView().setWebChromeClient(new FortesChromeClient(getBridge()));

        // Botão voltar: modal do Bootstrap aberto → fecha só o modal. Raiz (dashboard/index)
        // → manda o app para trás. Senão → volta uma página do histórico.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = getBridge().getWebView();
                // The script returns true only when a shown modal exists and window.bootstrap is
                // loaded. It then hides the last match, taken as the topmost. The callback gets
                // the result as JSON text, so a closed modal arrives as the string "true".
                web.evaluateJavascript("(function(){var m=document.querySelectorAll('.modal.show');if(m.length&&window.bootstrap){bootstrap.Modal.getOrCreateInstance(m[m.length-1]).hide();return true;}return false;})()", resultado -> {
                    if ("true".equals(resultado)) return;
                    String url = web.getUrl();
                    // These are substring checks. A URL that contains dashboard.html or index.html
                    // anywhere counts as root, even with a query string, and so does one that ends
                    // in /efortes or /efortes/.
                    boolean ehRaiz = url != null && (url.contains("dashboard.html") || url.contains("index.html") || url.endsWith("/efortes/") || url.endsWith("/efortes"));
                    if (ehRaiz) moveTaskToBack(true);
                    else if (web.canGoBack()) web.goBack();
                    else moveTaskToBack(true);
                });
            }
        });
    }
}
