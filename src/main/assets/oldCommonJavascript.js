// Classic pages: the app's toolbar and navigation drawer replace the site's header,
// navigation and footer, so hide them.
(function () {
    var selectors = ['body > header', 'body > nav', 'body > footer', '#header', '#navigation', '#footer'];
    selectors.forEach(function (selector) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), function (element) {
            element.style.display = 'none';
        });
    });
})();
