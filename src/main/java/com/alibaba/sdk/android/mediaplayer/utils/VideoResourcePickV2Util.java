/*
 * Chooses which video stream a player should open from a DoveVideoInfo, based on definition (ud,
 * hd, sd, ld), whether an H.265 copy exists, device tier and network type. warmUp probes the
 * device decoders and caches the answer in a shared volatile flag. pickVideoResource reads that
 * flag and treats it as unsupported until the probe finishes, so calling warmUp early lets later
 * picks prefer H.265. pickVideoResource splits resources into plain and H.265 maps through
 * parseResources and walks one priority order over both maps. It then returns a live FLV stream,
 * an H.265 pick with a plain backup, a plain pick, or the bare fallback URL.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.nirvana.core.async.TaskFactory;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import anet.channel.status.NetworkStatusHelper;

import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoResourcePickV2Util {
    /**
     * Plain definition keys, also used as the keys of both maps filled by parseResources.
     */
    private static final String DEFINITION_UD = "ud";
    private static final String DEFINITION_HD = "hd";
    private static final String DEFINITION_SD = "sd";
    private static final String DEFINITION_LD = "ld";

    /**
     * H.265 definitions as they arrive in resource data; parseResources stores them under the
     * matching plain key so one priority order serves both maps.
     */
    private static final String DEFINITION_UD_H265 = "ud_265";
    private static final String DEFINITION_HD_H265 = "hd_265";
    private static final String DEFINITION_SD_H265 = "sd_265";
    private static final String DEFINITION_LD_H265 = "ld_265";

    // ud, hd, sd, ld
    private static final String[] UD_FIRST_PRIORITY = {DEFINITION_UD,DEFINITION_HD,DEFINITION_SD,DEFINITION_LD};
    // hd, sd, ld, ud
    private static final String[] WIFI_5G_PRIORITY = {DEFINITION_HD,DEFINITION_SD,DEFINITION_LD,DEFINITION_UD};
    // sd, ld, hd, ud
    private static final String[] FOUR4G_3G_PRIORITY = {DEFINITION_SD,DEFINITION_LD,DEFINITION_HD,DEFINITION_UD};
    // ld, sd, hd, ud
    private static final String[] DEFAULT_PRIORITY = {DEFINITION_LD,DEFINITION_SD,DEFINITION_HD,DEFINITION_UD};
    // 是否支持 HEVC (H.265) 解码
    private static volatile Boolean isSupportHevc = null;


    // 工具函数：判断是否支持 HEVC（H.265）解码
    private static boolean isHevcDecodingSupported() {
        // Returns true as soon as any decoder (encoders are skipped) lists the HEVC MIME type; any
        // exception while listing codecs yields false instead of reaching the caller.
        try {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo mediaCodecInfo : mediaCodecList.getCodecInfos()) {
                if (!mediaCodecInfo.isEncoder()) {
                    for (String type : mediaCodecInfo.getSupportedTypes()) {
                        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Drops entries with an unknown definition, and a later resource with the same definition
     * replaces an earlier one.
     */
    private static void parseResources(List<DoveVideoResource> resources, Map<String, DoveVideoResource> standard, Map<String, DoveVideoResource> hevc) {
        resources.forEach(doveVideoResource -> {
            // definition 为空或 video_url 为空则丢弃
            if (TextUtils.isEmpty(doveVideoResource.definition) || TextUtils.isEmpty(doveVideoResource.video_url)) {
                return;
            }
            switch (doveVideoResource.definition) {
                case DEFINITION_LD_H265:
                    hevc.put(DEFINITION_LD, doveVideoResource);
                    break;
                case DEFINITION_SD_H265:
                    hevc.put(DEFINITION_SD, doveVideoResource);
                    break;
                case DEFINITION_HD_H265:
                    hevc.put(DEFINITION_HD, doveVideoResource);
                    break;
                case DEFINITION_UD_H265:
                    hevc.put(DEFINITION_UD, doveVideoResource);
                    break;
                case DEFINITION_LD:
                case DEFINITION_SD:
                case DEFINITION_HD:
                case DEFINITION_UD:
                    standard.put(doveVideoResource.definition, doveVideoResource);
                    break;
                default:
                    break;
            }

        });
    }

    /**
     * Returns null only when the input is null or nothing usable is found; a live FLV URL wins
     * over every on-demand resource.
     */
    public static DoveVideoResource pickVideoResource(@Nullable DoveVideoInfo doveVideoInfo) {
        if (doveVideoInfo == null) {
            return null;
        }
        if (doveVideoInfo.liveInfo != null && !TextUtils.isEmpty(doveVideoInfo.liveInfo.flvUrl)) {
            DoveVideoResource doveVideoResource = new DoveVideoResource();
            doveVideoResource.video_url = doveVideoInfo.liveInfo.flvUrl;
            return doveVideoResource;
        }
        // A null flag means warmUp has not finished or never ran, and it counts as no H.265
        // support.
        boolean supportHevc = Boolean.TRUE.equals(isSupportHevc);
        DoveVideoResource bestHevcResourceByNetwork = null;
        DoveVideoResource bestStandardResourceByNetwork = null;
        if (doveVideoInfo.resources != null && !doveVideoInfo.resources.isEmpty()) {
            Map<String, DoveVideoResource> standard = new HashMap<>();
            Map<String, DoveVideoResource> hevc = new HashMap<>();
            parseResources(doveVideoInfo.resources, standard, hevc);

            // 高端机型 + WiFi: UD > HD > SD > LD
            // WiFi: HD > SD > LD > UD
            // 5G: HD > SD > LD > UD
            // 4G: SD > LD > HD > UD
            // 3G: SD > LD > HD > UD
            // 其他: LD > SD > HD > UD

            boolean highLevelDevice = NirvanaDevice.isHighLevelDevice();
            NetworkStatusHelper.NetworkStatus networkStatus = NetworkStatusHelper.l();
            String[] definitionPriority;
            // Only a high-level device on Wi-Fi gets the UD-first order; other devices on Wi-Fi
            // use the HD-first order below.
            if(highLevelDevice && networkStatus.isWifi()){
                definitionPriority = UD_FIRST_PRIORITY;
            }else {
                switch (networkStatus){
                    // hd
                    case WIFI:
                    case G5:
                        definitionPriority = WIFI_5G_PRIORITY;
                        break;
                    case G4:
                        // sd
                    case G3:
                        definitionPriority = FOUR4G_3G_PRIORITY;
                        break;
                    case G2:
                        // ld
                    default:
                        definitionPriority = DEFAULT_PRIORITY;
                        break;
                }
            }
            // Each map keeps its own first hit in the order, so the two picks may differ in
            // definition. Example on 4G (sd, ld, hd, ud): with plain ld and ud plus H.265 hd, the
            // plain pick is ld and the H.265 pick is hd.
            for (String definition : definitionPriority) {
                DoveVideoResource doveVideoResource = hevc.get(definition);
                DoveVideoResource videoResource = standard.get(definition);
                if (bestHevcResourceByNetwork == null && doveVideoResource != null) {
                    bestHevcResourceByNetwork = doveVideoResource;
                }
                if (bestStandardResourceByNetwork == null && videoResource != null) {
                    bestStandardResourceByNetwork = videoResource;
                }
            }
        }

        // H.265 is returned only when the probe found a decoder and a plain stream exists to
        // attach as backupVideoInfo.
        if (bestHevcResourceByNetwork != null && bestStandardResourceByNetwork != null && supportHevc) {
            bestHevcResourceByNetwork.backupVideoInfo = bestStandardResourceByNetwork;
            return bestHevcResourceByNetwork;
        }

        if (bestStandardResourceByNetwork != null) {
            return bestStandardResourceByNetwork;
        }

        // Reached only when H.265 resources exist and plain ones don't, so it is returned whatever
        // the probe found.
        if (bestHevcResourceByNetwork != null) {
            return bestHevcResourceByNetwork;
        }

        // Last resort when resources were null, empty or all unusable.
        if (!TextUtils.isEmpty(doveVideoInfo.doveVideoUrl)) {
            DoveVideoResource doveVideoResource = new DoveVideoResource();
            doveVideoResource.video_url = doveVideoInfo.doveVideoUrl;
            return doveVideoResource;
        }
        return null;
    }

    /**
     * Does nothing once the flag is set. On the main thread the probe is queued as a job so codec
     * listing does not block that thread, and the flag stays null until the job ends; off the main
     * thread it runs inline.
     */
    public static void warmUp() {
        if (isSupportHevc != null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TaskFactory.forJob(() -> {
                isSupportHevc = isHevcDecodingSupported();
                return null;
            }).execute();
        } else {
            isSupportHevc = isHevcDecodingSupported();
        }
    }
}
