/*
 * Runs at document start on the portal's pages (FortesNativoPlugin). Hands the page's own file
 * actions to the phone through EFortesNativo (PonteJs): blob:/data: downloads are saved, a blob
 * opened in a new window is opened, navigator.share shares files or text, and window.print shows
 * the page as a report.
 */
(function () {
    var nativo = window.EFortesNativo;
    if (!nativo) return;

    // Reads a blob: or data: URL and hands its bytes as base64, without the data: prefix.
    function comBase64(url, entrega) {
        fetch(url).then(function (r) { return r.blob(); }).then(function (blob) { lerBase64(blob, entrega); });
    }

    function lerBase64(blob, entrega) {
        var leitor = new FileReader();
        leitor.onload = function () {
            var dados = String(leitor.result);
            entrega(dados.substring(dados.indexOf(',') + 1), blob.type || '');
        };
        leitor.readAsDataURL(blob);
    }

    // A link with download and a blob:/data: href is saved; true when it was taken.
    function baixar(link) {
        if (!link || !link.hasAttribute('download') || !/^(blob|data):/i.test(link.href)) return false;
        comBase64(link.href, function (base64, tipo) {
            nativo.salvarArquivo(link.getAttribute('download') || '', tipo, base64);
        });
        return true;
    }

    document.addEventListener('click', function (evento) {
        var alvo = evento.target;
        if (alvo && alvo.closest && baixar(alvo.closest('a'))) evento.preventDefault();
    }, true);

    // Pages often click a link that never enters the document.
    var clicar = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function () {
        if (!this.isConnected && baixar(this)) return;
        clicar.call(this);
    };

    var abrirJanela = window.open;
    window.open = function (url) {
        if (typeof url === 'string' && /^blob:/i.test(url)) {
            comBase64(url, function (base64, tipo) { nativo.abrirArquivo('', tipo, base64); });
            return null;
        }
        return abrirJanela.apply(window, arguments);
    };

    navigator.share = function (dados) {
        dados = dados || {};
        var arquivo = dados.files && dados.files[0];
        if (!arquivo) {
            nativo.compartilharTexto(dados.title || '', dados.text || '', dados.url || '');
            return Promise.resolve();
        }
        return new Promise(function (pronto) {
            lerBase64(arquivo, function (base64, tipo) {
                nativo.compartilharArquivo(arquivo.name || '', tipo, base64, dados.title || '', dados.text || '');
                pronto();
            });
        });
    };

    window.print = function () {
        nativo.mostrarHtml('<!DOCTYPE html>' + document.documentElement.outerHTML, document.title);
    };
})();
