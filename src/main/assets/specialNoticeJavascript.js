// Special notice page: hide the site's header and footer so only the notice shows.
(function () {
    var selectors = ['body > header', 'body > footer', '#header', '#footer'];
    selectors.forEach(function (selector) {
        Array.prototype.forEach.call(document.querySelectorAll(selector), function (element) {
            element.style.display = 'none';
        });
    });
})();
