// The page scripts (src/main/assets) in headless Chromium on the stub title page (stubs/),
// each loaded as the app loads it; tvHost is stood in to collect the page's messages.
const { test, before, after } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const http = require('node:http');
const path = require('node:path');
const { chromium } = require('playwright-core');

const root = path.join(__dirname, '../../..');
const asset = (name) => fs.readFileSync(path.join(root, 'src/main/assets', name), 'utf8');
const rules = JSON.parse(asset('rules.json'));
// As UiFilter.configJson and MainActivity.jsSettings build them from the rules.
const filterConfig = {
  pages: Object.entries(rules.pages).map(([name, p]) => ({ name, match: p.match, keep: p.keep })),
  keepAlways: rules.keepAlways,
  css: rules.css,
  adBlock: { hide: rules.adBlock.hideSelectors, playerStrategy: rules.adBlock.player.strategy },
};
const resume = rules.resume;
const settings = {
  seekStep: 30, subtitleScale: 100, titleFocus: rules.pages.title.focus,
  resume: {
    contentId: resume.contentIdFrom.replace(/^dom:/, ''), translator: resume.selectors.translator,
    episode: resume.selectors.episode, video: resume.selectors.video, seasonAttr: resume.extras.season,
    episodeAttr: resume.extras.episode, translatorAttr: resume.extras.translator,
  },
};

// A minute of silence (8 kHz, 8-bit mono WAV) for the stub's video.
const media = Buffer.alloc(44 + 480000, 128);
media.write('RIFF', 0); media.writeUInt32LE(media.length - 8, 4); media.write('WAVEfmt ', 8);
[[16, 16], [1, 20, 2], [1, 22, 2], [8000, 24], [8000, 28], [1, 32, 2], [8, 34, 2]]
  .forEach(([v, at, size]) => (size === 2 ? media.writeUInt16LE(v, at) : media.writeUInt32LE(v, at)));
media.write('data', 36); media.writeUInt32LE(480000, 40);

let server, browser, base;
before(async () => {
  server = http.createServer((req, res) => {
    if (req.url === '/media/film.wav') {
      const [, from, to] = /bytes=(\d+)-(\d*)/.exec(req.headers.range || '') || [0, '0', ''];
      const end = to ? Number(to) : media.length - 1;
      res.writeHead(req.headers.range ? 206 : 200, {
        'content-type': 'audio/wav', 'accept-ranges': 'bytes', 'content-length': end - from + 1,
        'content-range': `bytes ${from}-${end}/${media.length}`,
      });
      return res.end(media.subarray(Number(from), end + 1));
    }
    fs.readFile(path.join(root, 'stubs', path.normalize(req.url)), (err, data) => {
      res.writeHead(err ? 404 : 200, { 'content-type': 'text/html' });
      res.end(data);
    });
  });
  await new Promise((ok) => server.listen(0, 'localhost', ok));
  base = `http://localhost:${server.address().port}`;
  browser = await chromium.launch({
    executablePath: '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--no-first-run', '--disable-background-networking',
      '--disable-component-update', '--disable-sync', '--autoplay-policy=no-user-gesture-required'],
  });
});
after(async () => { await browser.close(); server.close(); });

const filterScript = () => `window.__tvFilterConfig=${JSON.stringify(filterConfig)};\n${asset('uifilter.js')}`;

// filter: 'load' runs the filter after load, 'start' at document start, as UiFilter does.
async function open({ filter } = {}) {
  const page = await browser.newPage();
  await page.addInitScript(() => {
    window.messages = [];
    window.tvHost = { postMessage: (m) => window.messages.push(JSON.parse(m)) };
  });
  if (filter === 'start') await page.addInitScript(filterScript());
  await page.goto(`${base}/films/42-stub-film.html`);
  if (filter === 'load') await page.evaluate(filterScript());
  await page.evaluate(`window.__tvSettings=${JSON.stringify(settings)};window.__tvKeysSource=true;\n${asset('tvkeys.js')}`);
  await page.waitForFunction(() => document.querySelector('video').readyState >= 1);
  return page;
}

const focused = (page) => page.evaluate(() => document.activeElement.outerHTML);

const hidden = (page, selector) => page.evaluate((s) => getComputedStyle(document.querySelector(s)).display === 'none', selector);

test('J2: the filter hides blocks outside keep, the ad and later content, and runs again safely', async () => {
  const page = await open({ filter: 'load' });
  await page.evaluate(`${asset('uifilter.js')}; document.body.appendChild(document.createElement('aside')).id = 'late'`);
  await page.waitForFunction(() => document.getElementById('late').hasAttribute('data-tv-hidden'));
  const shown = await page.evaluate(() => ['.b-post__comments', '.b-ads', '#player', '.b-topnav', 'h1']
    .map((s) => getComputedStyle(document.querySelector(s)).display !== 'none'));
  assert.deepStrictEqual(shown, [false, false, true, true, true]);
  assert.strictEqual(await page.evaluate(() => document.querySelectorAll('#__tv-filter-style').length), 1);
  const atStart = await open({ filter: 'start' });
  await atStart.waitForFunction(() => document.querySelector('.b-post__comments').hasAttribute('data-tv-hidden'));
  assert.deepStrictEqual([await hidden(atStart, '.b-ads'), await hidden(atStart, '#player')], [true, false]);
});

test('J5: D-pad right moves focus to the right; OK answers editable on a text field, fullscreen on the player', async () => {
  const page = await open();
  await page.evaluate(() => { const li = document.querySelector('[data-translator_id="1"]'); li.tabIndex = -1; li.focus(); });
  await page.evaluate(() => __tvNav('right'));
  assert.match(await focused(page), /data-translator_id="2"/);
  await page.focus('input[name=q]');
  assert.strictEqual(await page.evaluate(() => __tvActivate()), 'editable');
  await page.focus('#player');
  assert.strictEqual(await page.evaluate(() => __tvActivate()), 'fullscreen');
});

test('J6: toggle plays and pauses and posts playback; seek moves by the given seconds', async () => {
  const page = await open();
  await page.evaluate(() => __tvMedia('toggle'));
  await page.waitForFunction(() => !document.querySelector('video').paused);
  await page.evaluate(() => __tvMedia('toggle'));
  await page.waitForFunction(() => messages.filter((m) => m.type === 'playback').length === 2);
  assert.deepStrictEqual(await page.evaluate(() => messages.filter((m) => m.type === 'playback').map((m) => m.playing)), [true, false]);
  await page.evaluate(() => { document.querySelector('video').currentTime = 10; __tvMedia('seek', 30); });
  assert.strictEqual(await page.evaluate(() => Math.round(document.querySelector('video').currentTime)), 40);
});

test('J9: the search field takes focus', async () => {
  const page = await open();
  assert.strictEqual(await page.evaluate(() => __tvFocusSearch()), true);
  assert.match(await focused(page), /name="q"/);
});

test('J10: settings set the subtitle size and focus the player on the title page', async () => {
  const page = await open();
  await page.evaluate((s) => __tvApplySettings({ ...s, subtitleScale: 150 }), settings);
  assert.match(await focused(page), /id="player"/);
  assert.match(await page.evaluate(() => document.getElementById('__tv-settings-style').textContent), /150%/);
});

test('J11: resume picks translator and episode and seeks to time minus rewind; progress posts what ResumeStore reads', async () => {
  const page = await open();
  await page.evaluate(() => __tvResume({ translator: '2', season: '1', episode: '2', time: 20 }, 3));
  await page.waitForFunction(() => document.querySelector('video').currentTime >= 16.9);
  assert.deepStrictEqual(await page.evaluate(() => [...document.querySelectorAll('li.active')].map((li) => li.textContent)),
    ['Studio Two', 'Episode 2']);
  await page.evaluate(() => { document.querySelector('video').pause(); __tvSendProgress(true); });
  const progress = await page.evaluate(() => messages.filter((m) => m.type === 'progress').pop());
  assert.deepStrictEqual({ ...progress, time: undefined }, {
    type: 'progress', url: `${base}/films/42-stub-film.html`, title: 'Stub Film', content_id: '42', kind: 'series',
    season: '1', episode: '2', translator: '2', subtitle: '', time: undefined, duration: 60, finished: false,
  });
  assert.ok(progress.time >= 17 && progress.time < 20);
});
