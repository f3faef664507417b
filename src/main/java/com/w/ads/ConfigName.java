/*
 * Annotation with a single string value. It has no retention annotation, so it is not readable
 * through reflection at run time.
 */
package com.w.ads;

public @interface ConfigName {
    String value();
}
