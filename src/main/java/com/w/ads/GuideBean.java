/*
 * Parses the guide response JSON into a GuideBean whose list of GuideUpdateInfo entries drives
 * GuideAd selection. fromJson() keeps the raw text, so toBytes() can give back the exact response.
 * Each entry is read field by field with org.json opt methods, so missing keys become empty
 * strings or 0 rather than errors.
 */
package com.w.ads;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideBean implements ConfigBean{

    public String rawJson;

    public String fileVersion;

    public String segmentId;

    /**
     * Stays null when configInfo or autoUpdateInfos is missing or empty; GuideAd.create() treats
     * null like an empty list.
     */
    public ArrayList<GuideUpdateInfo> updateInfos;
    
    public static GuideBean fromJson(JSONObject json) {
        GuideBean bean = new GuideBean();
        bean.rawJson = json.toString();
        bean.fileVersion  = json.optString("file_ver");
        bean.segmentId = json.optString("segment_id");
        JSONObject info =  json.optJSONObject("configInfo");
        if (info != null) {
            JSONArray autoUpdateInfos =  info.optJSONArray("autoUpdateInfos");
            if (autoUpdateInfos != null && autoUpdateInfos.length() > 0) {
                bean.updateInfos = new ArrayList<GuideUpdateInfo>();
                for (int i = 0;i < autoUpdateInfos.length(); i ++) {
                    // Array items that are not JSON objects are skipped, so the list can be
                    // shorter than the array.
                    JSONObject update = autoUpdateInfos.optJSONObject(i);
                    if (update != null) {
                        bean.updateInfos.add(GuideUpdateInfo.fromJson(update));
                    }
                }
            }
        }
        return bean;
    }

    @Override
    public byte[] toBytes() {
        // The stored response text is encoded with the platform default charset.
        return rawJson.getBytes();
    }

    public static class GuideUpdateInfo {
        public String updateId;
        public String versionCode;
        public String versionName;
        public String packageName;
        public String installMode;
        public int weight;
        public String gpLink;
        public String iconUrl;
        public String coverUrl;
        public String imageUrl;
        public String title;
        public String subTitle;
        public String content;
        public String confirmText;
        public String description;
        public String confirmTextColor;
        public static GuideUpdateInfo fromJson(JSONObject json) {
            GuideUpdateInfo info = new GuideUpdateInfo();
            info.updateId = json.optString("updateId");
            info.versionCode = json.optString("versionCode");
            info.versionName = json.optString("versionName");
            info.packageName = json.optString("packageName");
            info.installMode = json.optString("installMode");
            info.weight = json.optInt("weight");
            info.gpLink = json.optString("gpLink");
            info.iconUrl = json.optString("iconUrl");
            info.coverUrl = json.optString("coverUrl");
            info.imageUrl = json.optString("imageUrl");
            info.title = optLocalizedString(json, "title");
            info.subTitle = optLocalizedString(json, "subTitleName");
            info.content = optLocalizedString(json, "content");
            info.confirmText = optLocalizedString(json, "confirm");
            info.description = optLocalizedString(json, "description");
            info.confirmTextColor = json.optString("confirmTextColor");
            return info;
        }

        /**
         * Reads only the English text from a nested "strings" object, so
         * {"title":{"strings":{"en":"Hi"}}} gives "Hi" for key "title". A missing field, a missing
         * strings object or a missing "en" each give "".
         */
        public static String optLocalizedString(JSONObject json, String key) {
            JSONObject field = json.optJSONObject(key);
            if (field != null) {
                JSONObject strings = field.optJSONObject("strings");
                if (strings != null) {
                    return strings.optString("en");
                }
            }
            return "";
        }
    }
}
