// Stand-in for an Android device: Appium's fake driver (a fake app described by an XML file), taking
// platformName Android with automationName FakeAndroid, plus what AppiumClient also calls, answered
// as a device would. The keyboard state goes to <tmp>/fake-android-device/input_method, where the adb
// stand-in (stubs/bin/adb) reads it for "dumpsys input_method".
const fs = require('fs');
const os = require('os');
const path = require('path');
const {FakeDriver} = require('@appium/fake-driver');

const DEVICE_DIR = path.join(os.tmpdir(), 'fake-android-device');

function setKeyboardShown(shown) {
  fs.mkdirSync(DEVICE_DIR, {recursive: true});
  fs.writeFileSync(path.join(DEVICE_DIR, 'input_method'), `mInputShown=${shown}\n`);
}

class FakeAndroidDriver extends FakeDriver {
  async createSession(...args) {
    const result = await super.createSession(...args);
    this.windowOpen = true;
    setKeyboardShown(false);
    return result;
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
    this.windowOpen = false;
    return [];
  }

  async getWindowHandles() {
    return this.windowOpen ? ['1'] : [];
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
