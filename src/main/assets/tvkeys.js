// Remote-control support for the site's pages. Runs after every page load, after
// window.__tvSettings is set; running it again on the same page changes nothing.
(function () {
  var FOCUSABLE = 'a[href],button,input:not([type=hidden]),select,textarea,video,[tabindex],[onclick]';
  var EDITABLE = /^(text|search|email|url|tel|password|number)$/;
  var lastProgressAt = 0;

  function settings() { return window.__tvSettings || {}; }
  function resume() { return settings().resume || {}; }

  function post(message) {
    if (window.tvHost) window.tvHost.postMessage(JSON.stringify(message));
  }

  function video() {
    return document.querySelector(resume().video || 'video') || document.querySelector('video');
  }

  function visible(el) {
    var r = el.getBoundingClientRect();
    return r.width > 0 && r.height > 0 && getComputedStyle(el).visibility !== 'hidden';
  }

  function focusables() {
    var s = settings(), r = resume();
    var selector = [FOCUSABLE, s.titleFocus, r.translator, r.episode].filter(Boolean).join(',');
    return Array.prototype.filter.call(document.querySelectorAll(selector), visible);
  }

  function focus(el) {
    if (el.tabIndex < 0 && !el.hasAttribute('tabindex')) el.tabIndex = -1;
    el.focus();
    el.scrollIntoView({ block: 'center', inline: 'nearest' });
  }

  function seekBy(seconds) {
    var v = video();
    if (!v) return false;
    var end = isFinite(v.duration) ? v.duration : Infinity;
    v.currentTime = Math.max(0, Math.min(end, v.currentTime + seconds));
    return true;
  }

  // In the page's own fullscreen, left and right seek by the seek step.
  window.__tvNav = function (dir) {
    if (document.fullscreenElement) {
      if (dir === 'left' || dir === 'right') seekBy((dir === 'left' ? -1 : 1) * (settings().seekStep || 10));
      return;
    }
    var items = focusables();
    var current = document.activeElement;
    if (!current || current === document.body || items.indexOf(current) < 0) {
      if (items.length) focus(items[0]);
      return;
    }
    var from = current.getBoundingClientRect();
    var cx = from.left + from.width / 2, cy = from.top + from.height / 2;
    var best = null, bestScore = Infinity;
    items.forEach(function (el) {
      if (el === current || el.contains(current) || current.contains(el)) return;
      var r = el.getBoundingClientRect();
      var dx = r.left + r.width / 2 - cx, dy = r.top + r.height / 2 - cy;
      var main = { left: -dx, right: dx, up: -dy, down: dy }[dir];
      var side = dir === 'left' || dir === 'right' ? Math.abs(dy) : Math.abs(dx);
      if (!(main > 0)) return;
      var score = main + 2 * side;
      if (score < bestScore) { best = el; bestScore = score; }
    });
    if (best) focus(best);
  };

  window.__tvActivate = function () {
    var el = document.activeElement;
    if (!el || el === document.body) return false;
    if (el.isContentEditable || el.tagName === 'TEXTAREA' ||
        (el.tagName === 'INPUT' && EDITABLE.test(el.type))) return 'editable';
    var player = settings().titleFocus && el.closest(settings().titleFocus);
    if (el.tagName === 'VIDEO' || player) {
      if (document.fullscreenElement) { window.__tvMedia('toggle'); return 'toggled'; }
      return 'fullscreen';
    }
    el.click();
    return 'clicked';
  };

  window.__tvMedia = function (action, seconds) {
    var v = video();
    if (!v) return false;
    if (action === 'toggle') action = v.paused ? 'play' : 'pause';
    if (action === 'play') v.play().catch(function () {});
    else if (action === 'pause') v.pause();
    else if (action === 'stop') { v.pause(); v.currentTime = 0; }
    else if (action === 'seek') return seekBy(seconds || 0);
    return true;
  };

  window.__tvFocusSearch = function () {
    var field = document.querySelector('input[type=search],input[name=q]');
    if (!field || !visible(field)) return false;
    focus(field);
    return true;
  };

  window.__tvApplySettings = function (next) {
    window.__tvSettings = next || {};
    var style = document.getElementById('__tv-settings-style');
    if (!style) {
      style = document.createElement('style');
      style.id = '__tv-settings-style';
      (document.head || document.documentElement).appendChild(style);
    }
    style.textContent = 'video::cue{font-size:' + (settings().subtitleScale || 100) + '%}';
    // On the title page the player takes focus, unless the user has focused something.
    var target = settings().titleFocus && document.querySelector(settings().titleFocus);
    if (target && (!document.activeElement || document.activeElement === document.body)) focus(target);
  };

  function pick(selector, attr, value, extraAttr, extraValue) {
    if (!selector || !attr || !value) return;
    var match = Array.prototype.find.call(document.querySelectorAll(selector), function (el) {
      return el.getAttribute(attr) === value && (!extraAttr || !extraValue || el.getAttribute(extraAttr) === extraValue);
    });
    if (match && !match.classList.contains('active')) match.click();
  }

  window.__tvResume = function (entry, rewindSeconds) {
    var r = resume();
    pick(r.translator, r.translatorAttr, entry.translator);
    pick(r.episode, r.episodeAttr, entry.episode, r.seasonAttr, entry.season);
    var target = Math.max(0, (entry.time || 0) - (rewindSeconds || 0));
    var tries = 0;
    // The player may load or replace its video after the pick: wait for its metadata.
    (function seekWhenReady() {
      var v = video();
      if (v && v.readyState >= 1) {
        v.currentTime = target;
        v.play().catch(function () {});
      } else if (++tries < 40) {
        setTimeout(seekWhenReady, 250);
      }
    })();
  };

  function active(selector) {
    return selector ? document.querySelector(selector + '.active') : null;
  }

  window.__tvSendProgress = function (force) {
    var v = video();
    if (!v || !(v.duration > 0)) return false;
    var now = Date.now();
    if (!force && now - lastProgressAt < 10000) return false;
    lastProgressAt = now;
    var r = resume();
    var idEl = r.contentId && document.querySelector(r.contentId);
    var episode = active(r.episode), translator = active(r.translator);
    var track = Array.prototype.find.call(v.textTracks || [], function (t) { return t.mode === 'showing'; });
    var title = document.querySelector('h1');
    post({
      type: 'progress',
      url: location.href,
      title: (title ? title.textContent : document.title).trim(),
      content_id: idEl ? (idEl.value || idEl.textContent).trim() : '',
      kind: r.episode && document.querySelector(r.episode) ? 'series' : 'movie',
      season: episode && r.seasonAttr ? episode.getAttribute(r.seasonAttr) || '' : '',
      episode: episode && r.episodeAttr ? episode.getAttribute(r.episodeAttr) || '' : '',
      translator: translator && r.translatorAttr ? translator.getAttribute(r.translatorAttr) || '' : '',
      subtitle: track ? track.label : '',
      time: Math.floor(v.currentTime),
      duration: Math.floor(v.duration),
      finished: v.ended || v.currentTime >= v.duration * 0.95,
    });
    return true;
  };

  if (window.__tvKeysListening) return;
  window.__tvKeysListening = true;
  // Media events do not bubble, so they are caught on their way down.
  document.addEventListener('play', function () { post({ type: 'playback', playing: true }); }, true);
  document.addEventListener('pause', function () {
    post({ type: 'playback', playing: false });
    window.__tvSendProgress(true);
  }, true);
  document.addEventListener('timeupdate', function () { window.__tvSendProgress(false); }, true);
  document.addEventListener('dblclick', function (e) {
    if (e.target.tagName === 'VIDEO') post({ type: 'fullscreen' });
  }, true);
  document.addEventListener('fullscreenchange', function () {
    post({ type: 'fullscreenState', fullscreen: !!document.fullscreenElement });
  });
})();
