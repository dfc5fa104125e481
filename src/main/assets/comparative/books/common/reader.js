/*
 * Page script shared by the section pages. BookMergedWebReadActivity calls the global functions
 * below through evaluateJavascript, and the page reports back through window.androidInterface.
 * A section holds page markers (.page, id page-N), table-of-contents headings (.fh, id
 * fihrist-K) and paragraphs (.prg, id prg-N); headings and paragraphs hold one child per language,
 * marked with its lang attribute (lang="tr" is the Turkish text).
 */

var reader = {
    active: null,     // id of the active paragraph
    forced: null,     // paragraph a scroll was asked to show; the next settled scroll reports it
    y: -1,            // scroll position of the last report
    timer: null,      // the pending settle
    anim: null        // the running animated scroll
};

function isOn(value) {
    return value === true || value === 'true';
}

function byId(id) {
    return id ? document.getElementById(id) : null;
}

function hasClass(el, name) {
    return (' ' + el.className + ' ').indexOf(' ' + name + ' ') >= 0;
}

function toggleClass(el, name, on) {
    var names = el.className ? el.className.split(' ') : [];
    var i = names.indexOf(name);
    if (on && i < 0) names.push(name);
    if (!on && i >= 0) names.splice(i, 1);
    el.className = names.join(' ');
}

/** The first paragraph at or after el in document order (the last one if none follows). */
function prgFrom(el) {
    var prgs = document.querySelectorAll('.prg');
    for (var i = 0; i < prgs.length; i++) {
        if (prgs[i] === el || (el.compareDocumentPosition(prgs[i]) & 4)) return prgs[i];
    }
    return prgs[prgs.length - 1];
}

/** The id of the page marker that el belongs to: the last one before it. */
function pageOf(el) {
    var pages = document.querySelectorAll('.page');
    var id = pages.length ? pages[0].id : null;
    for (var i = 0; i < pages.length; i++) {
        if (pages[i] === el || (pages[i].compareDocumentPosition(el) & 4)) id = pages[i].id;
    }
    return id;
}

/** The paragraph at the top of the viewport: the first one not scrolled past. */
function topPrg() {
    var prgs = document.querySelectorAll('.prg');
    for (var i = 0; i < prgs.length; i++) {
        if (prgs[i].getBoundingClientRect().bottom > 10) return prgs[i];
    }
    return prgs[prgs.length - 1];
}

function setActive(el) {
    var old = byId(reader.active);
    if (old) toggleClass(old, 'active', false);
    toggleClass(el, 'active', true);
    reader.active = el.id;
}

function maxScroll() {
    return Math.max(0, document.documentElement.scrollHeight - window.innerHeight);
}

/**
 * Scrolls to '' (top), 'bottom' (end) or an element id, over ms milliseconds (at once when ms is
 * 1 or less), remembers the paragraph that the anchor stands for, then calls callback.
 */
function scrollToAnchor(anchor, ms, callback) {
    var y = 0;
    var el = null;
    if (anchor === 'bottom') {
        y = maxScroll();
    } else if (anchor) {
        el = byId(anchor);
        if (!el) {
            if (callback) callback();
            return;
        }
        y = Math.min(maxScroll(), el.getBoundingClientRect().top + window.pageYOffset);
    }
    reader.forced = el ? prgFrom(el).id : null;
    clearInterval(reader.anim);
    reader.anim = null;
    if (!(ms > 1)) {
        window.scrollTo(0, y);
        scheduleSettle();
        if (callback) callback();
        return;
    }
    var from = window.pageYOffset;
    var start = Date.now();
    reader.anim = setInterval(function () {
        var t = Math.min(1, (Date.now() - start) / ms);
        window.scrollTo(0, from + (y - from) * t);
        if (t === 1) {
            clearInterval(reader.anim);
            reader.anim = null;
            scheduleSettle();
            if (callback) callback();
        }
    }, 16);
}

function scheduleSettle() {
    clearTimeout(reader.timer);
    reader.timer = setTimeout(settle, 150);
}

/**
 * A scroll has settled: the paragraph scrolled to, or else the one at the top, becomes active.
 * A settle at the place last reported (a late event of the same scroll) reports nothing.
 */
function settle() {
    var el = byId(reader.forced);
    reader.forced = null;
    if (!el && window.pageYOffset === reader.y) return;
    el = el || topPrg();
    reader.y = window.pageYOffset;
    if (!el) return;
    var prev = reader.active;
    setActive(el);
    if (window.androidInterface) {
        window.androidInterface.scrollFinished(el.id, prev, Math.round(el.getBoundingClientRect().top), pageOf(el));
    }
}

function initPage(night, mode, anchor) {
    changeNightMode(night);
    document.body.setAttribute('data-mode', mode);
    var api = window.androidInterface;
    var prgs = document.querySelectorAll('.prg');
    var heads = document.querySelectorAll('.fh');
    var mapping = [];
    for (var i = 0; i < heads.length; i++) {
        mapping.push(heads[i].id + ':::' + prgFrom(heads[i]).id);
    }
    if (api) {
        api.receiveLastPrgOfSection(prgs[prgs.length - 1].id);
        api.receiveFihristPrgMapping(mapping);
    }
    scrollToAnchor(anchor || '', 0);
    var el = byId(reader.forced) || topPrg();
    reader.forced = el.id;
    setActive(el);
    if (api) {
        api.receiveCurrentPrgAndPage(el.id, pageOf(el));
        api.initPageFinished();
    }
}

function changeReadingMode(mode) {
    var keep = reader.forced || reader.active;
    document.body.setAttribute('data-mode', mode);
    if (keep) scrollToAnchor(keep, 0);
}

function changeNightMode(night) {
    toggleClass(document.body, 'night', isOn(night));
}

function toggleHighlightMode(on) {
    toggleClass(document.body, 'hl', isOn(on));
}

function scrollDownByPage() {
    window.scrollBy(0, window.innerHeight);
}

function scrollUpByPage() {
    window.scrollBy(0, -window.innerHeight);
}

/** Shows a bookmark's name above its paragraph; a name shown elsewhere before moves here. */
function showBookmarkLabel(anchorId, name) {
    var labels = document.querySelectorAll('.bm');
    for (var i = 0; i < labels.length; i++) {
        if (labels[i].getAttribute('data-name') === name) labels[i].parentNode.removeChild(labels[i]);
    }
    var el = byId(anchorId);
    if (!el) return;
    var label = document.createElement('div');
    label.className = 'bm';
    label.setAttribute('data-name', name);
    label.textContent = name;
    el.parentNode.insertBefore(label, el);
}

/** Folds a word as the search tables store it (Turkish casing for Turkish text). */
function normalizeWord(word, lang) {
    if (lang === 'tr') word = word.replace(/I/g, '\u0131').replace(/\u0130/g, 'i');
    // lower case; a folded dotted capital's combining dot goes; circumflex a, u, i folded;
    // apostrophe-like marks dropped (as SearchService treats a query)
    return word.toLowerCase().replace(/\u0307/g, '').replace(/\u00e2/g, 'a').replace(/\u00fb/g, 'u')
        .replace(/\u00ee/g, 'i').replace(/[\u2018\u2019\u201a\u201e'`\u00b4\u00bf\u00a1]/g, '');
}

function markWords(node, tokens, lang) {
    if (node.nodeType === 1) {
        lang = node.getAttribute('lang') || lang;
        var children = [];
        for (var c = node.firstChild; c; c = c.nextSibling) children.push(c);
        for (var i = 0; i < children.length; i++) markWords(children[i], tokens, lang);
        return;
    }
    if (node.nodeType !== 3) return;
    var text = node.nodeValue;
    var re = /[A-Za-z\u00c0-\u024f\u0600-\u06ff'\u2019]+/g;
    var frag = null;
    var last = 0;
    var m;
    while ((m = re.exec(text))) {
        var word = normalizeWord(m[0], lang);
        var hit = false;
        for (var t = 0; t < tokens.length && !hit; t++) hit = word.indexOf(tokens[t]) === 0;
        if (!hit) continue;
        frag = frag || document.createDocumentFragment();
        frag.appendChild(document.createTextNode(text.slice(last, m.index)));
        var span = document.createElement('span');
        span.className = 'found';
        span.textContent = m[0];
        frag.appendChild(span);
        last = m.index + m[0].length;
    }
    if (frag) {
        frag.appendChild(document.createTextNode(text.slice(last)));
        node.parentNode.replaceChild(frag, node);
    }
}

/** Marks, in the named paragraphs or headings, each word that starts with a searched word. */
function highlightSearchedWordsInParagraphs(prgNamesJson, tokensJson) {
    var names = typeof prgNamesJson === 'string' ? JSON.parse(prgNamesJson) : prgNamesJson;
    var raw = typeof tokensJson === 'string' ? JSON.parse(tokensJson) : tokensJson;
    var old = document.querySelectorAll('.found');
    for (var i = 0; i < old.length; i++) {
        var parent = old[i].parentNode;
        parent.replaceChild(document.createTextNode(old[i].textContent), old[i]);
        parent.normalize();
    }
    var tokens = [];
    for (i = 0; i < raw.length; i++) {
        var token = raw[i] ? normalizeWord(String(raw[i]), '') : '';
        if (token) tokens.push(token);
    }
    for (i = 0; i < names.length; i++) {
        var el = byId(names[i]);
        if (el && tokens.length) markWords(el, tokens, 'tr');
    }
}

/** "<LANG>%%%<selected text>", LANG being the code of the text the selection starts in. */
function getSelectionTextAndItsLangCode() {
    var sel = window.getSelection();
    var text = sel ? sel.toString() : '';
    var lang = 'tr';
    for (var n = sel ? sel.anchorNode : null; n; n = n.parentNode) {
        if (n.nodeType === 1 && n.getAttribute('lang')) {
            lang = n.getAttribute('lang');
            break;
        }
    }
    return lang.toUpperCase() + '%%%' + text;
}

window.addEventListener('scroll', function () {
    if (!reader.anim) scheduleSettle();
});

document.addEventListener('click', function (e) {
    if (!hasClass(document.body, 'hl')) return;
    var n = e.target;
    while (n && !(n.nodeType === 1 && hasClass(n, 'prg'))) n = n.parentNode;
    if (!n || n.id === reader.active) return;
    var prev = reader.active;
    setActive(n);
    if (window.androidInterface) window.androidInterface.activePrgChanged(n.id, prev, pageOf(n));
});
