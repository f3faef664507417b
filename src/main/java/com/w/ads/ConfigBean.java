/*
 * A parsed config that can give itself back as bytes.
 */
package com.w.ads;

public interface ConfigBean {
    byte[] toBytes();
}
