// Stand-in for the Weex SDK, which loads this module: only what the module uses.
package com.taobao.weex.bridge;

/**
 * Hands a result back to the JS callback.
 */
public interface JSCallback {
    /**
     * Weex's JSCallback also has invokeAndKeepAlive; this stub has only invoke.
     */
    void invoke(Object data);
}
