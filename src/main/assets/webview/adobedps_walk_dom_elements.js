// Injected by DpsWebViewClient when a page has loaded. Walks the page's elements and records those
// that scroll by themselves (overflow auto or scroll, with more content than room), so that a
// gesture starting in one of them stays with the page.
(function () {
    var viewer = window.dpsViewer;
    if (!viewer || !document.body) {
        return;
    }
    var scrollable = [];
    var elements = document.body.getElementsByTagName('*');
    for (var i = 0; i < elements.length; i++) {
        var element = elements[i];
        var style = window.getComputedStyle(element);
        var overflow = style.overflow + ' ' + style.overflowX + ' ' + style.overflowY;
        var canOverflow = overflow.indexOf('auto') >= 0 || overflow.indexOf('scroll') >= 0;
        if (canOverflow && (element.scrollHeight > element.clientHeight || element.scrollWidth > element.clientWidth)) {
            scrollable.push(element);
        }
    }
    viewer.scrollableElements = scrollable;
})();
