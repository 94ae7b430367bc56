// Injected by DpsWebViewClient when a page has loaded. Reports the page's touches to the viewer so
// that it can tell whether the page (scrolling, its own touch handlers) or the viewer (turning
// pages) takes a gesture. Positions are the page's scroll offsets; deltas are the finger's
// movement since touchstart.
(function () {
    var viewer = window.dpsViewer;
    if (!viewer || viewer.touchBridgeInstalled) {
        return;
    }
    viewer.touchBridgeInstalled = true;
    viewer.isApi15 = VALUE_FROM_JAVA__IS_API_15;

    var startX = 0;
    var startY = 0;
    var startInScrollable = false;

    function scrollX() {
        return window.pageXOffset || document.documentElement.scrollLeft || 0;
    }

    function scrollY() {
        return window.pageYOffset || document.documentElement.scrollTop || 0;
    }

    window.addEventListener('touchstart', function (event) {
        var touch = event.touches[0];
        startX = touch.clientX;
        startY = touch.clientY;
        startInScrollable = viewer.isInScrollable(event.target);
        viewer.send('touchstart', scrollX(), scrollY(), 0, 0, event.defaultPrevented);
    }, false);

    window.addEventListener('touchmove', function (event) {
        var touch = event.touches[0];
        var dx = touch.clientX - startX;
        var dy = touch.clientY - startY;
        var consumed = event.defaultPrevented || startInScrollable;
        if (!consumed && viewer.isApi15 && window.dpsWebViewBridge) {
            // Older web views cannot tell the viewer how far the page scrolls; ask it directly.
            consumed = window.dpsWebViewBridge.api15CanScroll(scrollX(), scrollY(), Math.round(dx), Math.round(dy));
        }
        viewer.send('touchmove', scrollX(), scrollY(), dx, dy, consumed);
    }, false);

    function sendEnd(event) {
        viewer.send(event.type, scrollX(), scrollY(), 0, 0, event.defaultPrevented);
    }

    window.addEventListener('touchend', sendEnd, false);
    window.addEventListener('touchcancel', sendEnd, false);
    window.addEventListener('touchleave', sendEnd, false);
})();
