// Stand-in for the Weex SDK, which loads this module: only what the module uses.
package com.taobao.weex.common;

/**
 * Base class of the modules that Weex registers and calls from JS.
 */
public abstract class WXModule {
}
