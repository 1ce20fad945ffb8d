// Stand-in for an Android device: Appium's fake driver (a fake app described by an XML file), taking
// platformName Android with automationName FakeAndroid, plus what AppiumClient also calls, answered
// as a device would. The keyboard state goes to <tmp>/fake-android-device/input_method, where the adb
// stand-in (stubs/bin/adb) reads it for "dumpsys input_method". In a web view, pages (XHTML) load
// over HTTP or from file URLs, and a link with target="_blank" opens a window of its own.
const fs = require('fs');
const os = require('os');
const path = require('path');
const {fileURLToPath} = require('url');
const {DOMParser} = require('@xmldom/xmldom');
const xpath = require('xpath');
const {errors} = require('appium/driver');
const {FakeDriver} = require('@appium/fake-driver');

// Locators as XPath; a search inside an element puts "." before them to stay below its node
const literal = (text) => (text.includes("'") ? `"${text}"` : `'${text}'`);
const QUERIES = {
  'xpath': (value) => value,
  'id': (value) => `//*[@id=${literal(value)}]`,
  'accessibility id': (value) => `//*[@id=${literal(value)}]`,
  'name': (value) => `//*[@name=${literal(value)}]`,
  'class name': (value) => `//${value}`,
  'tag name': (value) => `//${value}`,
  'link text': (value) => `//a[normalize-space(.)=${literal(value)}]`,
  'partial link text': (value) => `//a[contains(., ${literal(value)})]`,
  // #id, tag, .tag (the fake app's classes are tags) and [attribute='value'] after a tag or *
  'css selector': (value) => {
    const attribute = /^([\w.-]*|\*)\[([\w-]+)\s*=\s*["'](.*)["']\]$/.exec(value);
    return attribute ? `//${attribute[1] || '*'}[@${attribute[2]}=${literal(attribute[3])}]`
      : value.startsWith('#') ? QUERIES.id(value.slice(1)) : `//${value.replace(/^\./, '')}`;
  },
};

async function loadPage(url) {
  const text = url.startsWith('file:') ? fs.readFileSync(fileURLToPath(url), 'utf8') : await (await fetch(url)).text();
  return new DOMParser().parseFromString(text, 'application/xhtml+xml');
}

const DEVICE_DIR = path.join(os.tmpdir(), 'fake-android-device');

function setKeyboardShown(shown) {
  fs.mkdirSync(DEVICE_DIR, {recursive: true});
  fs.writeFileSync(path.join(DEVICE_DIR, 'input_method'), `mInputShown=${shown}\n`);
}

class FakeAndroidDriver extends FakeDriver {
  async createSession(...args) {
    const result = await super.createSession(...args);
    // XHTML elements are in a namespace: names without a prefix match them too
    this.appModel.xpathQuery = (query, node) => xpath.parse(query).select({node: node || this.appModel.activeDom, allowAnyNamespaceForNoPrefix: true});
    // Window 1 is the app's; each window keeps its page (dom) while another is current
    this.windows = [{handle: '1', url: null, dom: null}];
    this.window = this.windows[0];
    setKeyboardShown(false);
    return result;
  }

  async findElOrEls(strategy, selector, mult, node) {
    if (!QUERIES[strategy]) {
      throw new errors.InvalidSelectorError(`Unsupported locator strategy: ${strategy}`);
    }
    const query = QUERIES[strategy](selector);
    const nodes = this.appModel.xpathQuery(node && strategy !== 'xpath' ? `.${query}` : query, node);
    if (!mult && !nodes.length) {
      throw new errors.NoSuchElementError();
    }
    return mult ? nodes.map((found) => this.wrapNewEl(found)) : this.wrapNewEl(nodes[0]);
  }

  // A search inside an element runs on its live node
  async findElementFromElement(strategy, selector, elementId) {
    return await this.findElOrEls(strategy, selector, false, this.getElement(elementId).node);
  }

  async findElementsFromElement(strategy, selector, elementId) {
    return await this.findElOrEls(strategy, selector, true, this.getElement(elementId).node);
  }

  // Attributes set at run time, else as written (null when absent); an option's index as a browser gives it
  async getAttribute(name, elementId) {
    const el = this.getElement(elementId);
    if (name in el.attrs) {
      return el.attrs[name];
    }
    if (name === 'index' && el.tagName === 'option') {
      return String(this.appModel.xpathQuery('.//option', this.appModel.xpathQuery('ancestor::select[1]', el.node)[0]).indexOf(el.node));
    }
    return el.node.hasAttribute(name) ? el.node.getAttribute(name) : null;
  }

  // Typed text, else the node's text
  async getText(elementId) {
    const el = this.getElement(elementId);
    return el.getAttr('value') || el.node.textContent.replace(/\s+/g, ' ').trim();
  }

  async elementSelected(elementId) {
    const node = this.getElement(elementId).node;
    return node.hasAttribute('selected') && node.getAttribute('selected') !== 'false';
  }

  // A click on an option selects it (unselecting the others of a single select); a link with target="_blank" opens a window
  async click(elementId) {
    await super.click(elementId);
    const node = this.getElement(elementId).node;
    if (node.tagName === 'option') {
      const select = this.appModel.xpathQuery('ancestor::select[1]', node)[0];
      if (select && !select.hasAttribute('multiple')) {
        this.appModel.xpathQuery('.//option', select).forEach((option) => option.removeAttribute('selected'));
      }
      node.setAttribute('selected', 'selected');
    }
    if (node.tagName === 'a' && node.getAttribute('target') === '_blank') {
      const url = new URL(node.getAttribute('href'), this.window.url || undefined).href;
      this.windows.push({handle: String(Number(this.windows[this.windows.length - 1].handle) + 1), url, dom: await loadPage(url)});
    }
  }

  // Loads the page into the current web view; the app's own web view keeps it across context switches
  async setUrl(url) {
    this.assertWebviewContext();
    const page = await loadPage(url);
    const webview = this.appModel.activeWebview;
    if (this.window === this.windows[0] && webview) {
      const root = webview.node.ownerDocument.importNode(page.documentElement, true);
      webview.node.parentNode.replaceChild(root, webview.node);
      webview.node = root;
    }
    this.window.url = url;
    this.appModel.activeDom = page;
  }

  async getUrl() {
    return this.window.url;
  }

  async getWindowRect() {
    return {x: 0, y: 0, width: this.appModel.width, height: this.appModel._height};
  }

  // Typed keys are added to the text, as a keyboard does
  async setValue(keys, elementId) {
    const text = this.getElement(elementId).getAttr('value');
    await super.setValue(keys, elementId);
    this.getElement(elementId).setAttr('value', text + this.getElement(elementId).getAttr('value'));
    setKeyboardShown(true);
  }

  async clear(elementId) {
    await super.setValue('', elementId);
    this.getElement(elementId).setAttr('value', '');
  }

  async hideKeyboard() {
    setKeyboardShown(false);
  }

  async closeWindow() {
    this.windows = this.windows.filter((window) => window !== this.window);
    this.window = null;
    return await this.getWindowHandles();
  }

  async getWindowHandles() {
    return this.windows.map((window) => window.handle);
  }

  async getWindowHandle() {
    if (!this.window) {
      throw new errors.NoSuchWindowError();
    }
    return this.window.handle;
  }

  async setWindow(name, handle) {
    const window = this.windows.find((open) => open.handle === handle);
    if (!window) {
      throw new errors.NoSuchWindowError();
    }
    if (this.window) {
      this.window.dom = this.appModel.activeDom;
    }
    this.window = window;
    this.appModel.activeDom = window.dom;
  }

  async pressKeyCode(keycode) {
    this.appModel.actionLog.push([{type: 'key', keycode}]);
  }

  async activateApp(appId) {
    this.appModel.actionLog.push([{type: 'activateApp', appId}]);
  }

  // The element whose rectangle holds the point; the innermost one when they nest
  elementAt(x, y) {
    let found = null;
    for (const node of this.appModel.xpathQuery('//*[@width]')) {
      const rect = {
        left: parseFloat(node.getAttribute('left') || '0'), top: parseFloat(node.getAttribute('top') || '0'),
        width: parseFloat(node.getAttribute('width')), height: parseFloat(node.getAttribute('height') || '0'),
      };
      if (node.tagName !== 'app' && x >= rect.left && x < rect.left + rect.width && y >= rect.top && y < rect.top + rect.height) {
        found = node;
      }
    }
    return found;
  }

  // TouchAction: a tap clicks the element under the point, a long press clicks its element, a swipe is accepted
  async performTouch(actions) {
    this.appModel.actionLog.push(actions);
    for (const {action, options = {}} of actions) {
      if (action !== 'tap' && action !== 'longPress') {
        continue;
      }
      const elementId = options.element || options.el || this.wrapNewEl(this.elementAt(options.x, options.y) || (() => {
        throw new Error(`No element at ${options.x}, ${options.y}`);
      })()).ELEMENT;
      for (let count = 0; count < (options.count || 1); count++) {
        await this.click(elementId);
      }
    }
  }

  // The scripts AppiumClient sends: scrollIntoView is accepted; "arguments[0].<name>=arguments[1]" sets an attribute
  async execute(script, args) {
    if (/scrollIntoView/.test(script)) {
      return null;
    }
    const setter = /^\s*arguments\[0\]\.(\w+)\s*=\s*arguments\[1\]/.exec(script);
    if (setter) {
      const el = this.getElement(args[0].ELEMENT || Object.values(args[0])[0]);
      el.setAttr(setter[1], args[1]);
      return null;
    }
    return await super.execute(script, args);
  }
}

module.exports = {FakeAndroidDriver};
