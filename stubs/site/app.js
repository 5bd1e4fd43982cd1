window.headerMenuToggle = function () { document.body.classList.toggle("menu"); };
