/*
 * Mutable settings handed to SdkConfigs.init: the config and guide URLs, the request key, and the
 * decryption key and IV.
 */
package com.w.ads;

public class AdConfigParams {
    public String adConfigUrl;
    public String guideConfigUrl;
    public String configKey;
    public String encryptKey;
    public String encryptIv;
}
