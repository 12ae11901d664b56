/*
 * Routes a web file input that accepts only images and does not ask for capture to a system
 * chooser that offers the gallery and a camera shot saved to a cache file; all other inputs go to
 * the superclass. onShowFileChooser keeps the page's callback in retornoPendente and the planned
 * camera URI in fotoDaCamera, then starts the chooser through the launcher built in the
 * constructor. The result handler takes and clears retornoPendente. It then answers with the
 * picked URI, or with the camera file when the intent has no data, or with null. Only one request
 * is kept pending, and a new one answers the old one with null.
 */
package br.com.talvirex.efortes;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;

/**
 * Para {@code <input type="file">} que aceita só imagem e não pede {@code capture}, abre um
 * chooser com a galeria e, como opção inicial, o app de câmera gravando a foto num
 * {@link FileProvider} em {@code getCacheDir()/fotos}.
 *
 * <p>Todo outro input segue o comportamento padrão de {@code BridgeWebChromeClient}.
 */
public class FortesChromeClient extends BridgeWebChromeClient {

    /**
     * Used for its context, which gives the cache dir and the package name for the camera file
     * URI.
     */
    private final Bridge bridge;
    /**
     * Registered once in the constructor, because AndroidX result launchers must be registered
     * before the host reaches STARTED; every chooser launch reuses it.
     */
    private final ActivityResultLauncher<Intent> seletor;

    /**
     * Callback of the page that is still waiting for an answer, or null when none is. WebView
     * expects each callback to be answered, with null too, before the page can open another
     * chooser.
     */
    private ValueCallback<Uri[]> retornoPendente;
    /**
     * Content URI the camera app was asked to write into. It is used as the answer when RESULT_OK
     * comes back with no data URI.
     */
    private Uri fotoDaCamera;

    public FortesChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        this.seletor = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            resultado -> {
                // The callback is taken and cleared before answering, so a late or repeated result
                // can't answer the same callback twice.
                ValueCallback<Uri[]> destino = retornoPendente;
                retornoPendente = null;
                if (destino == null) return;

                // Stays null on cancel or on any other result code, which tells the page that
                // nothing was picked.
                Uri[] uris = null;
                if (resultado.getResultCode() == Activity.RESULT_OK) {
                    Intent dados = resultado.getData();
                    // A gallery pick returns its URI as the intent data. A camera shot with
                    // EXTRA_OUTPUT usually comes back with no data, so the file URI planned at
                    // launch is used.
                    if (dados != null && dados.getData() != null) uris = new Uri[]{dados.getData()};
                    else if (fotoDaCamera != null) uris = new Uri[]{fotoDaCamera};
                }
                destino.onReceiveValue(uris);
            }
        );
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (!aceitaSoImagem(params) || params.isCaptureEnabled()) {
            return super.onShowFileChooser(webView, callback, params);
        }

        // Uma nova escolha cancela a anterior ainda pendente.
        if (retornoPendente != null) retornoPendente.onReceiveValue(null);
        retornoPendente = callback;

        // Chooser com a galeria; a câmera entra como opção inicial.
        Intent galeria = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The title is shown at the top of the system chooser.
        Intent escolha = Intent.createChooser(galeria, "Foto do pedido");

        try {
            // The photo goes to cache/fotos. The provider with authority package name +
            // ".fileprovider" must cover that folder in its path config, or getUriForFile throws
            // and the catch below drops the camera option.
            File pasta = new File(bridge.getContext().getCacheDir(), "fotos");
            if (!pasta.exists()) pasta.mkdirs();
            // The millisecond timestamp gives each request its own file name, such as
            // pedido_<millis>.jpg.
            File foto = new File(pasta, "pedido_" + System.currentTimeMillis() + ".jpg");
            fotoDaCamera = FileProvider.getUriForFile(bridge.getContext(), bridge.getContext().getPackageName() + ".fileprovider", foto);

            // Intent para o app de câmera gravar a foto no arquivo acima.
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, fotoDaCamera).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // ClipData leva a permissão de URI até o app de câmera.
            camera.setClipData(ClipData.newRawUri("", fotoDaCamera));
            // EXTRA_INITIAL_INTENTS lists the camera intent in the chooser next to the apps that
            // answer the gallery intent.
            escolha.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (Exception ignorado) {
            fotoDaCamera = null; // só a opção de câmera se perde; a galeria segue funcionando
        }

        try {
            // If the launch throws, the callback is answered with null at once so the page is not
            // left waiting.
            seletor.launch(escolha);
        } catch (Exception erro) {
            retornoPendente = null;
            callback.onReceiveValue(null);
        }
        // Returning true tells the WebView that this client took the request and will call the
        // callback itself.
        return true;
    }

    private static boolean aceitaSoImagem(FileChooserParams params) {
        String[] tipos = params.getAcceptTypes();
        if (tipos == null || tipos.length == 0) return false;
        for (String tipo : tipos) {
            if (tipo == null || !tipo.trim().startsWith("image/")) return false;
        }
        return true;
    }
}
