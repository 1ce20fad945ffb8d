#!/usr/bin/env node
// Launcher of the Appium server for AppiumClient (APPIUM_BINARY_PATH names it): Appium 2 from this
// folder, serving under /wd/hub as java-client 6 expects, with this folder as APPIUM_HOME.
process.env.APPIUM_HOME = process.env.APPIUM_HOME || __dirname;
process.argv.push('--base-path', '/wd/hub');
require('asyncbox').asyncify(require('appium').main);
