// Payment receipt page: hide the site's header, footer and print controls, which have no
// use inside the app.
(function () {
    var selectors = ['body > header', 'body > footer', '#header', '#footer', '.print-button'];
    selectors.forEach(function (selector) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), function (element) {
            element.style.display = 'none';
        });
    });
})();
