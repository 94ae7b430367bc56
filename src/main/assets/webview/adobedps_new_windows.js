// Injected by DpsWebViewClient when a page has loaded. Hands links meant for a new window
// (window.open, target="_blank") to the viewer (DpsWebViewJavascriptInterface.openInNewWindow),
// which opens them in the in-app browser, the viewer or another app.
(function () {
    var viewer = window.dpsViewer;
    if (!viewer || viewer.newWindowsInstalled || !window.dpsWebViewBridge) {
        return;
    }
    viewer.newWindowsInstalled = true;

    function absolute(url) {
        var link = document.createElement('a');
        link.href = url;
        return link.href;
    }

    window.open = function (url) {
        if (url) {
            window.dpsWebViewBridge.openInNewWindow(absolute(String(url)));
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        for (var node = event.target; node; node = node.parentNode) {
            if (node.tagName && node.tagName.toLowerCase() === 'a') {
                if (node.href && (node.target === '_blank' || node.target === '_new')) {
                    event.preventDefault();
                    window.dpsWebViewBridge.openInNewWindow(node.href);
                }
                return;
            }
        }
    }, true);
})();
