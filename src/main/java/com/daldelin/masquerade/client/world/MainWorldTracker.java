/*
 * Records which world key counts as the main world in static volatile fields, where a key from the
 * packet source outranks one from login: after setFromPacket, setFromLogin is ignored until reset
 * clears both fields, and get falls back to FALLBACK when nothing is recorded.
 */
package com.daldelin.masquerade.client.world;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

/**
 * 记录玩家真正所在的主世界 registry key（含自定义命名空间）。
 *
 * 来源（按优先级排序）：
 *   1. 数据包 —— 优先
 *   2. Login 包 —— 回退
 */
public final class MainWorldTracker {
    public static final class_5321<class_1937> FALLBACK = class_1937.field_25179;
    private static volatile class_5321<class_1937> mainWorld = null;
    private static volatile boolean fromPacket = false;

    private MainWorldTracker() {}

    /** 来自数据包，优先级最高。 */
    public static void setFromPacket(class_5321<class_1937> key) {
        if (key == null) return;
        mainWorld = key;
        fromPacket = true;
        DaldelinMasqueradeClient.LOGGER.info("[MainWorldTracker] Main world set from packet: {}", key.method_29177());
    }

    /** 来自 Login 包，仅在尚未被数据包设置时生效。 */
    public static void setFromLogin(class_5321<class_1937> key) {
        if (key == null) return;
        // A login key never replaces a packet key; only reset lifts this.
        if (fromPacket) return;
        mainWorld = key;
        DaldelinMasqueradeClient.LOGGER.info("[MainWorldTracker] Main world detected from Login: {}", key.method_29177());
    }

    /** 当前记录的主世界 key；未识别时退回 OVERWORLD。 */
    public static class_5321<class_1937> get() {
        // Reads the volatile field once, so a concurrent reset cannot null it between check and
        // return.
        class_5321<class_1937> k = mainWorld;
        return k != null ? k : FALLBACK;
    }

    public static void reset() {
        mainWorld = null;
        // Clearing the flag lets the next login key take effect again.
        fromPacket = false;
    }
}
