// Page clean-up, configured by window.__tvFilterConfig. Runs at document start or after load,
// possibly more than once: each run redoes the same work, and later content is treated too.
(function () {
  var config = window.__tvFilterConfig || {};
  var adBlock = config.adBlock || {};
  var hide = (adBlock.hide || []).join(',');
  var page = (config.pages || []).filter(function (p) {
    try { return new RegExp(p.match).test(location.href); } catch (e) { return false; }
  })[0];
  var keep = page ? (page.keep || []).concat(config.keepAlways || []).join(',') : '';

  function addStyle() {
    // At document start there may be no root element yet: a later run adds the style.
    var root = document.head || document.documentElement;
    if (!root || document.getElementById('__tv-filter-style')) return;
    var style = document.createElement('style');
    style.id = '__tv-filter-style';
    style.textContent = (config.css || []).join('\n') + '\n[data-tv-hidden]{display:none!important}' +
      (hide ? '\n' + hide + '{display:none!important}' : '');
    root.appendChild(style);
  }

  // On the matching page everything outside keep and keepAlways is hidden; ancestors and
  // descendants of kept elements stay. A page without any kept element is left alone.
  function filterPage() {
    if (!keep || !document.body) return;
    var kept = document.querySelectorAll(keep);
    if (!kept.length) return;
    var path = new Set();
    kept.forEach(function (el) {
      for (var n = el; n && n !== document.documentElement; n = n.parentElement) path.add(n);
    });
    path.forEach(function (n) {
      n.removeAttribute('data-tv-hidden');
      if (n.closest(keep)) return;
      Array.prototype.forEach.call(n.children, function (child) {
        if (!path.has(child) && !/^(SCRIPT|STYLE|LINK)$/.test(child.tagName)) child.setAttribute('data-tv-hidden', '');
      });
    });
  }

  // Player strategy "skip": a video inside an ad container (adBlock.hide) is muted and sent to
  // its end, so the player goes on to the film. Any other strategy leaves ad videos alone.
  function skipAd(video) {
    if ((adBlock.playerStrategy || 'skip') !== 'skip' || !hide || !video.closest(hide)) return;
    video.muted = true;
    if (isFinite(video.duration)) video.currentTime = video.duration;
  }

  function run() {
    addStyle();
    filterPage();
    if (hide) document.querySelectorAll('video').forEach(skipAd);
  }

  run();
  if (window.__tvFilterObserver) return;
  var pending = false;
  window.__tvFilterObserver = new MutationObserver(function () {
    if (pending) return;
    pending = true;
    setTimeout(function () { pending = false; run(); }, 50);
  });
  window.__tvFilterObserver.observe(document, { childList: true, subtree: true });
  ['loadedmetadata', 'play'].forEach(function (type) {
    document.addEventListener(type, function (e) { if (e.target.tagName === 'VIDEO') skipAd(e.target); }, true);
  });
})();
