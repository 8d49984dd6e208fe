// Stand-in for the Weex SDK, which loads this module: only what the module uses.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method that JS may call; uiThread false runs it on Weex's JS thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Unlike Weex's JSMethod, this stub has no alias element.
     */
    boolean uiThread() default true;
}
