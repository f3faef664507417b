/*
 * Source of ConfigBean values: load gives a stored one and parse builds one from downloaded bytes.
 * ConfigHolder treats a null parse result as a failed round.
 */
package com.w.ads;

public interface ConfigProvider<T> {
    ConfigBean load();

    ConfigBean parse(byte[] bytes);
}
