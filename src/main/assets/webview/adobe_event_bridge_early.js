// Injected by DpsWebViewClient when a page starts loading. Creates the viewer namespace that the
// other bridge scripts share, before the page's own scripts run.
(function () {
    if (window.dpsViewer) {
        return;
    }
    window.dpsViewer = {
        // Set by adobe_event_bridge.js.
        isApi15: false,
        // Elements that scroll by themselves, found by adobedps_walk_dom_elements.js.
        scrollableElements: [],

        // Sends a touch event to the viewer (DpsWebViewJavascriptInterface.jsEvent).
        send: function (type, x, y, dx, dy, consumed) {
            var bridge = window.dpsWebViewBridge;
            if (bridge) {
                bridge.jsEvent(type, Math.round(x), Math.round(y), Math.round(dx), Math.round(dy), !!consumed);
            }
        },

        // Whether the element is inside one that scrolls by itself.
        isInScrollable: function (element) {
            for (var node = element; node; node = node.parentNode) {
                if (this.scrollableElements.indexOf(node) >= 0) {
                    return true;
                }
            }
            return false;
        }
    };
})();
