/*
 * The jobs that PonteJs gives the portal's pages, through the EFortesNativo object that the plugin
 * puts on the started app's WebView, and the rules they rest on.
 */
package br.com.talvirex.efortes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PonteJsTest {

    /**
     * Content argument for the file jobs; the save test expects the bytes that reach the output
     * stream to read back as "abc".
     */
    private static final String ABC = "YWJj";

    private MainActivity activity;
    private PonteJs ponte;

    @Before
    public void iniciar() throws Exception {
        // FileProvider keeps the folders of the first context it saw; each test has a new data dir.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is read by reflection with a null target, and the
        // clear has to happen before the activity below builds any content Uri.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        activity = IniciarAppTest.iniciar();
        // Tests call the object that is bound under EFortesNativo on the started WebView, not a
        // separate PonteJs.
        ponte = (PonteJs) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("EFortesNativo");
    }

    /** The phone's print service: keeps what it was asked to print. */
    @Implements(PrintManager.class)
    public static class ImpressoraDeTeste {
        /**
         * Static, because Robolectric creates its own shadow instance and the test reads what was
         * printed after the call.
         */
        static String trabalho;
        static PrintAttributes atributos;

        @Implementation
        protected PrintJob print(String nome, PrintDocumentAdapter adaptador, PrintAttributes pedidos) {
            trabalho = nome;
            atributos = pedidos;
            return null;
        }
    }

    /** The intent inside the chooser that the last call started. */
    private Intent escolhido() {
        // getNextStartedActivity removes the intent from the queue, so each call to escolhido()
        // reads the next started activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void salvarArquivoMostraDialogoOuAvisaFalha() {
        ShadowContentResolver downloads = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream gravado = new ByteArrayOutputStream();
        // The stream is registered for id 1 in Downloads, the Uri the shadow resolver is expected
        // to return for the first insert, so the written bytes land in gravado.
        downloads.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), gravado);
        ponte.salvarArquivo("nota 1/2.pdf", "", ABC);
        assertEquals("abc", gravado.toString());
        // The file is inserted under Download/EFortes in shared Downloads.
        assertEquals("Download/EFortes", downloads.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // IS_PENDING is cleared to 0 in a later update, after the bytes are written, which makes
        // the file visible.
        assertEquals(0, (int) downloads.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("OK", dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Abrir", dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Compartilhar", dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work that the Share button posted, so the chooser is
        // started before escolhido() reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent envio = escolhido();
        assertEquals("application/pdf", envio.getType());
        // The subject uses the cleaned name, with the slash turned into an underscore.
        assertEquals("nota 1_2.pdf", envio.getStringExtra(Intent.EXTRA_SUBJECT));

        // This save is expected to fail and report through a Toast rather than the dialog.
        ponte.salvarArquivo("x.pdf", "", "A");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível salvar o arquivo"));
    }

    @Test
    public void abrirArquivoGravaNoCacheEAbreComPermissao() {
        ponte.abrirArquivo("rel.v2.xlsx", "", ABC);
        Intent ver = escolhido();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        // The MIME type comes from the last extension, xlsx, and the earlier dot in the name is
        // kept.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ver.getType());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("br.com.talvirex.efortes.fileprovider", ver.getData().getAuthority());
        // The file is written to cache/compartilhar under its cleaned name and shared through a
        // FileProvider Uri that grants read access.
        assertTrue(new File(activity.getCacheDir(), "compartilhar/rel.v2.xlsx").exists());

        // A phone with no app for the chooser gets the Toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws, and
        // abrirArquivo turns that into the Toast.
        ponte.abrirArquivo("a.pdf", "", ABC);
        assertEquals("Nenhum app no celular abre este tipo de arquivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compartilharArquivoUsaNomeQuandoSemAssunto() {
        // An empty subject falls back to the file name.
        ponte.compartilharArquivo("foto.png", "", ABC, "", "veja");
        Intent envio = escolhido();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("image/png", envio.getType());
        assertEquals("foto.png", envio.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("veja", envio.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(envio.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("foto.png"));
    }

    @Test
    public void compartilharTextoJuntaTextoEUrl() {
        ponte.compartilharTexto("T", "Order 12", "u");
        Intent envio = escolhido();
        assertEquals("text/plain", envio.getType());
        assertEquals("T", envio.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and URL are joined with a newline.
        assertEquals("Order 12\nu", envio.getStringExtra(Intent.EXTRA_TEXT));
        ponte.compartilharTexto("T", null, "u");
        // A null text leaves only the URL, with no leading newline.
        assertEquals("u", escolhido().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = ImpressoraDeTeste.class)
    public void mostrarHtmlAbreVisualizador() {
        ponte.mostrarHtml("<p>oi</p>", "Vendas 1/2");
        Intent abrir = shadowOf(activity).getNextStartedActivity();
        // The viewer is built from the intent that mostrarHtml started;
        // visualizadorSemHtmlFechaLogo shows it finishes when the static htmlPendente is null.
        VisualizadorActivity visualizador = Robolectric.buildActivity(VisualizadorActivity.class, abrir).setup().get();
        // Layout reached by position: content holds a root whose child 0 is the bar (title 0,
        // print 1, close 2) and whose child 1 is the WebView.
        ViewGroup barra = (ViewGroup) ((ViewGroup) ((ViewGroup) visualizador.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Vendas 1/2", ((TextView) barra.getChildAt(0)).getText().toString());
        WebView web = (WebView) ((ViewGroup) barra.getParent()).getChildAt(1);
        assertEquals("<p>oi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The portal URL is the base URL, so relative links and resources in the report resolve
        // against the portal.
        assertEquals("https://portal.empresa.example/efortes/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

        barra.getChildAt(1).performClick();
        // The print job is named after the cleaned title, with slash turned to underscore, and A4
        // is requested.
        assertEquals("Vendas 1_2", ImpressoraDeTeste.trabalho);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ImpressoraDeTeste.atributos.getMediaSize());

        // A link in the report goes out to another app; the viewer stays on the report.
        android.webkit.WebResourceRequest link = new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://exemplo.com/a"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return null; }
        };
        // true means the viewer's WebView does not load the link itself; an ACTION_VIEW intent is
        // started instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent fora = shadowOf(visualizador).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("https://exemplo.com/a", fora.getDataString());

        ((Button) barra.getChildAt(2)).performClick();
        // The close button finishes the viewer.
        assertTrue(visualizador.isFinishing());
    }

    @Test
    public void visualizadorSemHtmlFechaLogo() {
        VisualizadorActivity.htmlPendente = null;
        // create() alone is enough: with no pending HTML the viewer finishes during onCreate.
        assertTrue(Robolectric.buildActivity(VisualizadorActivity.class).create().get().isFinishing());
    }

    @Test
    public void nomeSeguroEMimeDe() {
        // The name is trimmed and the slash becomes an underscore.
        assertEquals("nota 1_2.pdf", PonteJs.nomeSeguro(" nota 1/2.pdf ", null));
        // An empty name gets arquivo_ plus digits and the extension that matches the given MIME
        // type.
        assertTrue(PonteJs.nomeSeguro("", "application/pdf").matches("arquivo_\\d+\\.pdf"));
        // With neither name nor MIME type, the generated name has no extension.
        assertTrue(PonteJs.nomeSeguro(null, null).matches("arquivo_\\d+"));
        // The extension is matched without regard to case, and a known extension wins over the
        // given MIME type.
        assertEquals("text/csv", PonteJs.mimeDe("a.CSV", "x/y"));
        // A trailing dot gives no extension, so the given MIME type is used.
        assertEquals("x/y", PonteJs.mimeDe("relatorio.", "x/y"));
        // No extension and an empty MIME type fall back to application/octet-stream.
        assertEquals("application/octet-stream", PonteJs.mimeDe("relatorio", ""));
    }
}
