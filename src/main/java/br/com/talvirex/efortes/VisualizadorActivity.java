/*
 * Report viewer built in code. A vertical layout holds a title bar with Imprimir / PDF and Fechar
 * above a WebView that renders the pending HTML. onCreate reads the static fields and closes at
 * once when there is no HTML. The bar button and the page's window.print both end in imprimir,
 * which prints the WebView content on A4 under a job name taken from the title. Link clicks never
 * move the viewer away from the report.
 */
package br.com.talvirex.efortes;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Gravity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Mostra o HTML de um relatório numa tela própria, com barra de título e botões
 * Imprimir/PDF e Fechar.
 *
 * <p>O HTML entra via {@code loadDataWithBaseURL} com a base fixa {@link #BASE}. Links
 * navegados dentro do relatório são entregues por {@code ACTION_VIEW} a outro app.
 *
 * <p>A interface {@code FortesVisualizador} recebe o {@code window.print} do próprio HTML,
 * sobrescrito ao terminar de carregar, e chama a mesma impressão do botão da barra.
 *
 * <p>HTML e título entram via estáticos ({@link #htmlPendente}/{@link #tituloPendente})
 * preenchidos pela {@link PonteJs} antes de subir esta Activity, em vez de extras de
 * {@code Intent}, que têm limite de tamanho.
 */
public class VisualizadorActivity extends AppCompatActivity {

    /**
     * Base URL for loadDataWithBaseURL. Relative links and resources in the report resolve against
     * this path, and the page takes this site as its origin.
     */
    private static final String BASE = "https://portal.empresa.example/efortes/";

    /** HTML do relatório, preenchido pela {@link PonteJs} antes de subir esta Activity. */
    static volatile String htmlPendente;
    /**
     * Title for the bar and the print job; onCreate turns null into "EFortes".
     */
    static volatile String tituloPendente;

    /**
     * Used by imprimir and released in onDestroy. It is null before setup, when onCreate ends
     * early, and after destroy.
     */
    private WebView web;
    private String titulo;

    @Override
    protected void onCreate(Bundle instanciaSalva) {
        super.onCreate(instanciaSalva);

        // The field is read but not cleared, so an activity recreated in the same process, as on
        // rotation, shows the same report again.
        String html = htmlPendente;
        titulo = tituloPendente != null ? tituloPendente : "EFortes";
        // Sem HTML pendente não há o que mostrar.
        if (html == null) {
            finish();
            return;
        }

        // 8 dp converted to pixels, e.g. 16 px at density 2.0.
        int pad = dp(8);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        // Evita que a barra de topo fique sob a barra de status
        raiz.setFitsSystemWindows(true);

        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setBackgroundColor(Color.parseColor("#0D47A1"));
        barra.setPadding(pad, pad, pad, pad);

        TextView rotulo = new TextView(this);
        rotulo.setText(titulo);
        rotulo.setTextColor(Color.WHITE);
        rotulo.setTextSize(15f);
        rotulo.setMaxLines(2);
        // Width 0 with weight 1 gives the title the space left after both buttons, with at most
        // two lines.
        barra.addView(rotulo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button btnImprimir = new Button(this);
        btnImprimir.setText("Imprimir / PDF");
        btnImprimir.setOnClickListener(v -> imprimir());
        barra.addView(btnImprimir);

        Button btnFechar = new Button(this);
        btnFechar.setText("Fechar");
        btnFechar.setOnClickListener(v -> finish());
        barra.addView(btnFechar);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);         // sem o overlay de +/- na tela: o pinch já resolve
        // Wide viewport together with overview mode opens a wide report zoomed out to fit the
        // screen width.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);

        // This imprimir is called on the JavaScript bridge thread, so it posts to the UI thread,
        // where the WebView and its print adapter are used.
        web.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void imprimir() {
                runOnUiThread(VisualizadorActivity.this::imprimir);
            }
        }, "FortesVisualizador");

        web.setWebViewClient(new WebViewClient() {
            // Runs after each finished load, so every page shown here gets the replaced
            // window.print.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Cobre window.print() chamado pelo próprio HTML do relatório, não só o da barra de cima.
                view.evaluateJavascript("window.print=function(){FortesVisualizador.imprimir();};", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (Exception ignored) { }
                return true;
            }
        });

        raiz.addView(barra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the WebView all the height below the bar.
        raiz.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(raiz);

        // UTF-8 declares the encoding of the HTML string; the history URL is left null.
        web.loadDataWithBaseURL(BASE, html, "text/html", "UTF-8", null);
    }

    private void imprimir() {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        // Returns quietly when there is no print service or after the WebView has been released.
        if (pm == null || web == null) return;
        // Nome do trabalho sem caracteres inválidos em nome de arquivo; papel A4.
        String nomeTrabalho = titulo.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Example: the title "Vendas 1/2" becomes the job name "Vendas 1_2", which also names the
        // print document.
        pm.print(nomeTrabalho, web.createPrintDocumentAdapter(nomeTrabalho),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    private int dp(int valor) {
        // Rounds to the nearest pixel, e.g. 8 dp at density 2.625 gives 21.
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Libera o WebView ao sair.
        if (web != null) {
            // destroy frees the WebView's resources. Nulling the field makes a later imprimir
            // return early.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
