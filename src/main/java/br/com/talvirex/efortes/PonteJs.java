/*
 * Takes files from page JavaScript as base64 and hands them to the phone. A file can be saved to
 * public Downloads with a dialog to open or share it, or written to the cache and opened or shared
 * at once. Each file method cleans the name with nomeSeguro and picks a MIME type with mimeDe. It
 * then decodes the data and writes it through gravarEmDownloads or gravarEmCache, and posts the UI
 * step to the main thread. compartilharTexto writes no file. mostrarHtml passes the report to
 * VisualizadorActivity through its static fields.
 */
package br.com.talvirex.efortes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Ponte Java usada pelo shim JS do portal para entregar arquivos ao celular.
 *
 * <p>Regras:
 * <ul>
 *   <li>salva em {@code Download/EFortes/};</li>
 *   <li>Android 10+ grava via {@link MediaStore}; versões anteriores usam a pasta Downloads
 *       do próprio app;</li>
 *   <li>só abre/compartilha por {@code content://} ({@link FileProvider});</li>
 *   <li>avisa ao usuário onde o arquivo foi salvo.</li>
 * </ul>
 *
 * <p>{@code @JavascriptInterface} roda em thread de fundo; a interface do Android vai por
 * {@code activity.runOnUiThread}. Falhas viram {@link #avisar(String)}, um Toast com a mensagem
 * do erro.
 */
public class PonteJs {

    /**
     * Subfolder under Downloads; the save dialog also shows it to the user.
     */
    private static final String PASTA = "EFortes";

    /**
     * Every intent start, dialog, Toast, content resolver call and folder lookup in this class
     * goes through this activity.
     */
    private final Activity activity;

    public PonteJs(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void salvarArquivo(String nome, String tipo, String base64) {
        // The cleaned name sets both the stored file name and the MIME guess, so an extension in
        // the name wins over the tipo sent by the page.
        String seguro = nomeSeguro(nome, tipo);
        String mime = mimeDe(seguro, tipo);
        try {
            // Base64.decode throws IllegalArgumentException on bad input, and the catch below
            // reports it as a save failure.
            byte[] dados = Base64.decode(base64, Base64.DEFAULT);
            // The dialog buttons act on this URI. On Android 10+ it is a MediaStore item; before
            // that it is a FileProvider URI.
            Uri salvo = gravarEmDownloads(seguro, mime, dados);
            activity.runOnUiThread(() ->
                new AlertDialog.Builder(activity)
                    .setTitle("Arquivo salvo")
                    .setMessage(seguro + "\n\nPasta: Downloads/" + PASTA)
                    .setPositiveButton("Abrir", (d, w) -> abrir(salvo, mime))
                    .setNeutralButton("Compartilhar", (d, w) -> compartilhar(salvo, mime, seguro, ""))
                    .setNegativeButton("OK", null)
                    .show());
        } catch (Exception e) {
            avisar("Não foi possível salvar o arquivo: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void abrirArquivo(String nome, String tipo, String base64) {
        String seguro = nomeSeguro(nome, tipo);
        String mime = mimeDe(seguro, tipo);
        try {
            byte[] dados = Base64.decode(base64, Base64.DEFAULT);
            // Cache copies go to cache/compartilhar under the cleaned name, so a later file with
            // the same name replaces the earlier one.
            Uri uri = gravarEmCache(seguro, dados);
            activity.runOnUiThread(() -> abrir(uri, mime));
        } catch (Exception e) {
            avisar("Não foi possível abrir o arquivo: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void compartilharArquivo(String nome, String tipo, String base64, String assunto, String texto) {
        String seguro = nomeSeguro(nome, tipo);
        String mime = mimeDe(seguro, tipo);
        try {
            byte[] dados = Base64.decode(base64, Base64.DEFAULT);
            Uri uri = gravarEmCache(seguro, dados);
            // The subject falls back to the file name when assunto is null or empty.
            String legenda = assunto != null && !assunto.isEmpty() ? assunto : seguro;
            activity.runOnUiThread(() -> compartilhar(uri, mime, legenda, texto));
        } catch (Exception e) {
            avisar("Não foi possível compartilhar: " + e.getMessage());
        }
    }

    /**
     * Compartilha só texto: não escreve arquivo em cache, só abre o chooser do sistema com o
     * texto e o link.
     */
    @JavascriptInterface
    public void compartilharTexto(String titulo, String texto, String url) {
        // Text and url are joined with a newline only when both are present. ("Order 12", "u")
        // gives "Order 12\nu", and a null text gives just "u".
        StringBuilder conteudo = new StringBuilder();
        if (texto != null && !texto.isEmpty()) conteudo.append(texto);
        if (url != null && !url.isEmpty()) conteudo.append(conteudo.length() > 0 ? "\n" : "").append(url);
        Intent envio = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, titulo)
            .putExtra(Intent.EXTRA_TEXT, conteudo.toString());
        activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(envio, "Compartilhar")));
    }

    /**
     * Mostra o HTML de um relatório na {@link VisualizadorActivity}, com botão Imprimir/PDF.
     * HTML e título vão por campos estáticos. Título vazio/nulo cai em "EFortes".
     */
    @JavascriptInterface
    public void mostrarHtml(String html, String titulo) {
        // The fields are set before the activity starts so its onCreate can read them. A second
        // call before that screen opens replaces the first report.
        VisualizadorActivity.htmlPendente = html;
        VisualizadorActivity.tituloPendente = (titulo == null || titulo.isEmpty()) ? "EFortes" : titulo;
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, VisualizadorActivity.class)));
    }

    // -----------------------------------------------------------------------------------

    private Uri gravarEmDownloads(String nome, String mime, byte[] dados) throws IOException {
        // Android 10 (Q) brought MediaStore.Downloads and RELATIVE_PATH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues valores = new ContentValues();
            valores.put(MediaStore.Downloads.DISPLAY_NAME, nome);
            valores.put(MediaStore.Downloads.MIME_TYPE, mime);
            valores.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + PASTA);
            // IS_PENDING 1 keeps the item hidden from other apps while it is written. It is set
            // back to 0 once the bytes are in.
            valores.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores);
            // insert returns null when the provider does not accept the row.
            if (item == null) throw new IOException("MediaStore recusou o arquivo");
            try (OutputStream saida = resolver.openOutputStream(item)) {
                if (saida == null) throw new IOException("sem acesso de escrita");
                saida.write(dados);
            }
            valores.clear();
            valores.put(MediaStore.Downloads.IS_PENDING, 0);
            // Clearing the values first makes the update change only IS_PENDING.
            resolver.update(item, valores, null, null);
            return item;
        }
        // Antes do Android 10: pasta Downloads do próprio app.
        File destino = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), PASTA);
        return gravar(destino, nome, dados);
    }

    private Uri gravarEmCache(String nome, byte[] dados) throws IOException {
        return gravar(new File(activity.getCacheDir(), "compartilhar"), nome, dados);
    }

    private Uri gravar(File pasta, String nome, byte[] dados) throws IOException {
        // An existing folder skips creation. If mkdirs fails and the folder is still absent, an
        // IOException reaches the caller's catch.
        if (!pasta.exists() && !pasta.mkdirs()) throw new IOException("não criou " + pasta);
        File arquivo = new File(pasta, nome);
        // FileOutputStream truncates an existing file of the same name before writing.
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            saida.write(dados);
        }
        // The provider with this authority must include the folder in its path config, or
        // getUriForFile throws IllegalArgumentException, which the callers catch.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", arquivo);
    }

    private void abrir(Uri uri, String mime) {
        // The read grant lets the chosen app open the content URI without any storage permission
        // of its own.
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, "Abrir com"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Nenhum app no celular abre este tipo de arquivo.", Toast.LENGTH_LONG).show();
        }
    }

    private void compartilhar(Uri uri, String mime, String assunto, String texto) {
        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, assunto)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_TEXT is added only for non-empty text; null or "" leaves it unset.
        if (texto != null && !texto.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, texto);
        // Runs on the UI thread. The dialog button and compartilharArquivo both call it from
        // there.
        activity.startActivity(Intent.createChooser(intent, "Compartilhar"));
    }

    private void avisar(String mensagem) {
        // Toast is shown on the main thread, while callers may run on the JavaScript bridge
        // thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show());
    }

    static String nomeSeguro(String nome, String tipo) {
        // Replaces each \ / : * ? " < > | and control character with "_" and then trims, so "nota
        // 1/2.pdf" becomes "nota 1_2.pdf". A null or blank name falls through to a generated name.
        String limpo = nome == null ? "" : nome.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (!limpo.isEmpty()) return limpo;
        // The extension comes from the MIME type, so "application/pdf" gives arquivo_<millis>.pdf.
        // An unknown or missing type gives no extension.
        String extensao = tipo == null || tipo.isEmpty() ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(tipo);
        return "arquivo_" + System.currentTimeMillis() + (extensao != null ? "." + extensao : "");
    }

    static String mimeDe(String nome, String tipo) {
        // lastIndexOf takes the final extension, so "rel.v2.xlsx" uses "xlsx". A name ending in
        // "." gives an empty extension, which matches no case.
        int ponto = nome.lastIndexOf('.');
        if (ponto >= 0) {
            String ext = nome.substring(ponto + 1).toLowerCase(Locale.ROOT);
            // Tipos fixos antes de consultar o MimeTypeMap
            switch (ext) {
                case "xls": return "application/vnd.ms-excel";
                case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                case "csv": return "text/csv";
                case "xml": return "text/xml";
                case "pdf": return "application/pdf";
            }
            // Other extensions use the platform table, so "png" gives "image/png".
            String doAndroid = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (doAndroid != null) return doAndroid;
        }
        // With no usable extension, the page's type is used, or else a generic binary type.
        // Example: "relatorio" with tipo "" gives "application/octet-stream".
        return tipo == null || tipo.isEmpty() ? "application/octet-stream" : tipo;
    }
}
