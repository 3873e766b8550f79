// Renewed pages: the app's own top bar replaces the site's header and footer, so hide them.
(function () {
    var selectors = ['body > header', 'body > footer', '#header', '#footer'];
    selectors.forEach(function (selector) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), function (element) {
            element.style.display = 'none';
        });
    });
})();
