// Classic sign in, password and enrollment pages: hide the site's header and footer,
// which the app does not need around these forms.
(function () {
    var selectors = ['body > header', 'body > footer', '#header', '#footer'];
    selectors.forEach(function (selector) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), function (element) {
            element.style.display = 'none';
        });
    });
})();
