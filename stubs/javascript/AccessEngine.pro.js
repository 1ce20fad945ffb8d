// Stand-in for the Level Access Continuum engine: a few real accessibility checks computed from
// the page. AccessEngine.run(document) returns one object per violation:
// {testId, path (CSS selector, null for the page), attribute (reason), element (markup), helperText, domSpec}.
var AccessEngine = {
	cssPath: function (node) {
		var parts = [];
		for (; node && node.nodeType === 1; node = node.parentElement) {
			if (node.id) { parts.unshift('#' + node.id); break; }
			var index = 1;
			for (var sibling = node.previousElementSibling; sibling; sibling = sibling.previousElementSibling)
				if (sibling.tagName === node.tagName) index++;
			parts.unshift(node.tagName.toLowerCase() + ':nth-of-type(' + index + ')');
		}
		return parts.join(' > ');
	},
	hasName: function (node) {
		var text = (node.textContent || '').trim() || node.getAttribute('aria-label') || node.getAttribute('title') || node.getAttribute('aria-labelledby');
		var images = node.querySelectorAll('img[alt]');
		for (var i = 0; !text && i < images.length; i++) text = images[i].getAttribute('alt').trim();
		return !!text;
	},
	hasLabel: function (node, doc) {
		return !!(node.getAttribute('aria-label') || node.getAttribute('aria-labelledby') || node.getAttribute('title') || node.closest('label')
			|| (node.id && doc.querySelector('label[for="' + node.id.replace(/"/g, '\\"') + '"]')));
	},
	run: function (doc) {
		var results = [], engine = this;
		function add(testId, node, reason, helper) {
			results.push({testId: testId, path: node ? engine.cssPath(node) : null, attribute: reason,
				element: node ? node.outerHTML : doc.documentElement.outerHTML.substring(0, 200), helperText: helper, domSpec: !node});
		}
		doc.querySelectorAll('img:not([alt])').forEach(function (node) {
			add(1, node, 'Image without alt text', 'Give the image an alt attribute that describes it, or alt="" when it is decoration');
		});
		doc.querySelectorAll('input:not([type=hidden]):not([type=submit]):not([type=button]):not([type=reset]):not([type=image]), select, textarea').forEach(function (node) {
			if (!engine.hasLabel(node, doc))
				add(2, node, 'Form field without a label', 'Associate a label element with the field, or give it aria-label');
		});
		doc.querySelectorAll('a[href], button').forEach(function (node) {
			if (!engine.hasName(node))
				add(3, node, (node.tagName === 'A' ? 'Link' : 'Button') + ' without an accessible name', 'Give it text content or an aria-label');
		});
		if (!doc.title || !doc.title.trim())
			add(4, null, 'Page without a title', 'Add a title element that describes the page');
		if (!doc.documentElement.getAttribute('lang'))
			add(5, null, 'Page without a lang attribute', 'Set the lang attribute of the html element');
		return results;
	}
};
