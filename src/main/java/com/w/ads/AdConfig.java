/*
 * Holds the ad configuration that Gson builds from the server JSON, with each field bound to its
 * JSON key by @SerializedName. validate() must pass before an instance is used, because the lookup
 * methods rely on what it checks: a non-empty slot list whose slots each have a non-null sequence
 * flow list. Lookups walk slots and their sequence flows in list order and return the first match,
 * so a duplicate id resolves to the earliest entry. toString() and toBytes() turn the whole
 * object, nested lists included, back into JSON.
 */
package com.w.ads;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ConfigName(value = "AdConfigBean")
public class AdConfig implements ConfigBean, Serializable {

    /**
     * These initializers act as defaults when the JSON omits a key, because instances are created
     * with new AdConfig() before Gson fills them. An explicit JSON null still replaces a default,
     * and validate() then rejects it.
     */
    @SerializedName(value = "version")
    private String version = "0";
    @SerializedName(value = "segment_id")
    private String segmentId = "";
    /**
     * Seconds. validate() accepts only 60 to 86400, and the default 10800 becomes 10,800,000 ms in
     * getUpdateIntervalMillis().
     */
    @SerializedName(value = "update_interval")
    private int updateInterval = 10800;
    @SerializedName(value = "dsp_info")
    private ArrayList<DspInfo> dspInfo = new ArrayList<>();
    @SerializedName(value = "slot_list")
    private ArrayList<SlotInfo> slotList = new ArrayList<>();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public byte[] toBytes() {
        return toString().getBytes();
    }

    public String getVersion() {
        return version;
    }

    public String getSegmentId() {
        return segmentId;
    }

    /**
     * Seconds are multiplied by 1000 in int arithmetic before widening; the largest value
     * validate() allows, 86400, gives 86,400,000, well within int range.
     */
    protected long getUpdateIntervalMillis() {
        return updateInterval * 1000;
    }

    public List<DspInfo> getDspInfoList() {
        return dspInfo;
    }

    public List<SlotInfo> getSlotList() {
        return slotList;
    }

    /**
     * Null entries and entries without a name are skipped. Returns null when no name matches,
     * including when dspName is null.
     */
    public DspInfo findDspInfo(String dspName) {
        for (DspInfo info : dspInfo) {
            if (info != null && info.getName() != null && info.getName().equals(dspName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Compares against slot_id, not slot_name, and returns null when nothing matches.
     */
    public SlotInfo findSlot(String slotName) {
        for (SlotInfo slot : slotList) {
            if (slot != null && slot.getSlotId() != null && slot.getSlotId().equals(slotName)) {
                return slot;
            }
        }
        return null;
    }


    /**
     * Collects, across every slot in order, the ad unit id of each sequence flow whose dsp_name
     * equals format.toString(). Duplicates are kept, so two slots that each hold one flow for the
     * format yield two ids; an empty list means no match.
     */
    public List<String> getAdUnitIds(AdFormat format) {
        List<String> list = new ArrayList<>();
        String dspName = format.toString();
        for (SlotInfo si : getSlotList()) {
            for (SequenceFlow flow : si.getSequenceFlow()) {
                if (dspName.equals(flow.getDspName())) {
                    list.add(flow.getAdUnitId());
                }
            }
        }
        return list;
    }

    /**
     * Returns the slot_id of the first slot holding a flow with this ad unit id, or null. adUnit
     * must not be null, because equals is called on it.
     */
    public String findSlotIdByUnitId(String adUnit) {
        for (SlotInfo si : getSlotList()) {
            for (SequenceFlow flow : si.getSequenceFlow()) {
                if (adUnit.equals(flow.getAdUnitId())) {
                    return si.getSlotId();
                }
            }
        }
        return null;
    }

    /**
     * Checks run in order and stop at the first failure, logging which field broke. An empty
     * dsp_info list passes, but an empty slot_list fails. Each list element must be non-null and
     * pass its own validate(), which receives its index for the log message.
     */
    protected boolean validate() {

        if (TextUtils.isEmpty(version)) {
            Logger.w("cfg_tag is empty");
            return false;
        }
        if (updateInterval < 60) {
            Logger.w("update_interval is too small");
            return false;
        }
        if (updateInterval > 86400) {
            Logger.w("update_interval is too large");
            return false;
        }

        if (dspInfo == null) {
            Logger.w("dsp_info is invalid");
            return false;
        }

        if (slotList == null || slotList.isEmpty()) {
            Logger.w("slot_list is invalid");
            return false;
        }

        for (int i = 0; i < dspInfo.size(); i++) {
            DspInfo info = dspInfo.get(i);
            if (info == null) {
                Logger.i("dsp_info[%d] is null", i);
                return false;
            }
            if (!info.validate(i)) {
                return false;
            }
        }

        for (int i = 0; i < slotList.size(); i++) {
            SlotInfo slotInfo = slotList.get(i);
            if (slotInfo == null) {
                Logger.i("slot_list[%d] is null", i);
                return false;
            }
            if (!slotInfo.validate(i)) {
                return false;
            }
        }

        return true;
    }

    public class DspInfo implements Serializable {
        @SerializedName(value = "name")
        private String name;
        @SerializedName(value = "lifetime")
        private int lifetime;
        @SerializedName(value = "appid")
        private String appId;

        public String getName() {
            return name;
        }

        /**
         * Converts lifetime seconds to milliseconds, so 3600 becomes 3,600,000.
         */
        public long getLifetimeMillis() {
            return lifetime * 1000;
        }

        public String getAppId() {
            return appId;
        }

        /**
         * A name is required and lifetime must be zero or more. A missing appid is only logged,
         * and the entry still passes.
         */
        protected boolean validate(int index) {
            if (TextUtils.isEmpty(name)) {
                Logger.i("dsp_info[%d].name is empty", index);
                return false;
            }
            if (lifetime < 0) {
                Logger.i("dsp_info[%d].exp_time is invalid", index);
                return false;
            }
            if (TextUtils.isEmpty(appId)) {
                Logger.i("dsp_info[%d].appid is empty", index);
            }
            return true;
        }
    }

    /**
     * One step of a slot's sequence flow: the DSP and ad unit to use, plus per-step numbers that
     * the getters return as read.
     */
    public class SequenceFlow implements Serializable {
        @SerializedName(value = "dsp_name")
        private String dspName;
        @SerializedName(value = "ad_unit_id")
        private String adUnitId;
        @SerializedName(value = "ad_size")
        private String adSize;
        @SerializedName(value = "ad_error_num")
        private int adErrorNum;
        @SerializedName(value = "fb_click_area")
        private int fbClickArea;
        @SerializedName(value = "admob_type")
        private int admobType;

        public String getDspName() {
            return dspName;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public int getAdErrorNum() {
            return adErrorNum;
        }

        public int getFbClickArea() {
            return fbClickArea;
        }

        public int getAdmobType() {
            return admobType;
        }

        /**
         * Parses ad_size in the form WIDTHxHEIGHT, so "320x50" splits into ["320","50"] and gives
         * 320. Any shape other than exactly two parts, such as "320" or "1x2x3", gives
         * Integer.MIN_VALUE. A null ad_size or a non-numeric part also gives Integer.MIN_VALUE,
         * because the exception is caught.
         */
        public int getAdWidth() {
            try {
                String[] arr = adSize.split("x");
                if (arr.length != 2) {
                    return Integer.MIN_VALUE;
                }
                return Integer.valueOf(arr[0]);
            } catch (Exception e) {
                return Integer.MIN_VALUE;
            }
        }

        /**
         * Parses the same way as getAdWidth() but returns the second part, 50 for "320x50", with
         * Integer.MIN_VALUE on any failure.
         */
        public int getAdHeight() {
            try {
                String[] arr = adSize.split("x");
                if (arr.length != 2) {
                    return Integer.MIN_VALUE;
                }
                return Integer.valueOf(arr[1]);
            } catch (Exception e) {
                return Integer.MIN_VALUE;
            }
        }

        /**
         * dsp_name and ad_unit_id must both be non-empty; slotIndex and index feed only the log
         * messages.
         */
        protected boolean validate(int slotIndex, int index) {
            if (TextUtils.isEmpty(dspName)) {
                Logger.i("slot_list[%d].sequence_flow[%d].dsp_name is empty"
                        , slotIndex, index);
                return false;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                Logger.i("slot_list[%d].sequence_flow[%d].key is empty"
                        , slotIndex, index);
                return false;
            }
            return true;
        }
    }

    public class SlotInfo implements Serializable {
        @SerializedName(value = "slot_id")
        private String slotId;
        @SerializedName(value = "slot_name")
        private String slotName;
        @SerializedName(value = "open_status")
        private boolean openStatus;
        @SerializedName(value = "cache_strategy")
        private int cacheStrategy;
        @SerializedName(value = "load_strategy")
        private int loadStrategy;
        @SerializedName(value = "native_switch")
        private int nativeSwitch;
        @SerializedName(value = "preload_n_flow")
        private int preloadNFlow;
        @SerializedName(value = "ad_best_line_high")
        private int adBestLineHigh;
        @SerializedName(value = "ad_best_line_low")
        private int adBestLineLow;
        @SerializedName(value = "sequence_flow")
        private ArrayList<SequenceFlow> sequenceFlow;

        public String getSlotId() {
            return slotId;
        }

        public String getSlotName() {
            return slotName;
        }

        public int getCacheStrategy() {
            return cacheStrategy;
        }

        public int getLoadStrategy() {
            return loadStrategy;
        }

        /**
         * Only the value 1 counts as on; 0, 2 or any other number reads as off.
         */
        public boolean isNativeSwitchOn() {
            return nativeSwitch == 1;
        }

        public int getAdBestLineHigh() {
            return adBestLineHigh;
        }

        public int getAdBestLineLow() {
            return adBestLineLow;
        }

        public int getPreloadNFlow() {
            return preloadNFlow;
        }

        public List<SequenceFlow> getSequenceFlow() {
            return sequenceFlow;
        }

        public boolean isOpenStatus() {
            return openStatus;
        }

        /**
         * slot_id and slot_name must be non-empty. An empty sequence_flow list passes, but a null
         * list, or any null or invalid step, fails.
         */
        protected boolean validate(int index) {
            if (TextUtils.isEmpty(slotId)) {
                Logger.i("slot_list[%d].slot_id is empty", index);
                return false;
            }
            if (TextUtils.isEmpty(slotName)) {
                Logger.i("slot_list[%d].slot_name is empty", index);
                return false;
            }
            if (sequenceFlow == null) {
                Logger.i("slot_list[%d].sequence_flow is null", index);
                return false;
            }

            for (int i = 0; i < sequenceFlow.size(); i++) {
                SequenceFlow sequence = sequenceFlow.get(i);
                if (sequence == null) {
                    Logger.i("slot_list[%d].sequence_flow[%d] is invalid"
                            , index, i);
                    return false;
                }
                if (!sequence.validate(index, i)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "SlotInfo{" +
                    "mSlotId='" + slotId + '\'' +
                    ", mSlotName='" + slotName + '\'' +
                    ", mOpenStatus=" + openStatus +
                    ", mCacheStrategy=" + cacheStrategy +
                    ", mLoadStrategy=" + loadStrategy +
                    ", mNativeSwitch=" + nativeSwitch +
                    ", mPreloaDnFlow=" + preloadNFlow +
                    ", mAdBestLineHigh=" + adBestLineHigh +
                    ", mAdBestLineLow=" + adBestLineLow +
                    ", mSequenceFlow=" + sequenceFlow +
                    '}';
        }
    }
}
