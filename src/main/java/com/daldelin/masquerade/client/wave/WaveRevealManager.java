/*
 * Holds chunk packets back while a wave reveal or hide is set up, and tracks one WaveRevealState
 * per lowercased zone name. Before a state exists, preRegisterHold lists chunk coordinates and
 * checkAndHoldPending queues each matching packet. startReveal then creates the state, and
 * transferPendingToState moves the queued packets that the state expects into it. It passes the
 * rest back to the method_1562 handler, marking each in ChunkHoldRegistry first. tick advances
 * every state, removes those whose tick returns false, and releases queued packets after
 * PENDING_TIMEOUT ticks.
 */
package com.daldelin.masquerade.client.wave;

import com.daldelin.masquerade.client.DaldelinMasqueradeClient;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_2672;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * 波动揭示（Wave Reveal）状态管理器。
 * <p>
 * 管理各区域的活跃揭示进程，并在揭示状态建立前预先拦截对应的 chunk 数据包。
 */
public class WaveRevealManager {

    private final Map<String, WaveRevealState> activeReveals = new ConcurrentHashMap<>();

    /** 预注册的待拦截 chunk 坐标（揭示状态建立前使用） */
    private final Set<Long> pendingHoldChunks = ConcurrentHashMap.newKeySet();
    /** 预先拦截的 chunk 数据包 */
    private final Queue<class_2672> pendingHeldPackets = new ConcurrentLinkedQueue<>();
    /** 预拦截持续的 tick 计数（用于超时释放） */
    private int pendingTicks = 0;
    /**
     * Measured in calls to tick: after 100 ticks without a transfer or release, everything still
     * queued is replayed.
     */
    private static final int PENDING_TIMEOUT = 100;

    /**
     * 预注册待拦截的 chunk。
     * 之后到达的对应 chunk 数据包会被拦截。
     */
    public void preRegisterHold(Set<Long> chunks) {
        pendingHoldChunks.addAll(chunks);
        // Resetting the counter makes each new pre-registration restart the timeout window, and
        // chunks from earlier calls stay in the set.
        pendingTicks = 0;
        DaldelinMasqueradeClient.LOGGER.info(
                "[WaveRevealManager] Pre-registered {} chunks for hold", chunks.size());
    }

    /**
     * 检查 chunk 数据包是否在预注册列表中，如果是则拦截。
     *
     * @return true 表示数据包已被拦截
     */
    public boolean checkAndHoldPending(class_2672 packet) {
        // Packs the coordinates the same way as ZoneEditRenderer.packChunk: X in the high 32 bits,
        // Z masked into the low 32. The set is not reduced here, so repeated packets for one chunk
        // are all queued.
        long packed = ((long) packet.method_11523() << 32) | (packet.method_11524() & 0xFFFFFFFFL);
        if (pendingHoldChunks.contains(packed)) {
            pendingHeldPackets.add(packet);
            DaldelinMasqueradeClient.LOGGER.debug(
                    "[WaveRevealManager] Pre-held chunk [{},{}]",
                    packet.method_11523(), packet.method_11524());
            return true;
        }
        return false;
    }

    /**
     * 将预拦截的数据包中属于该区域揭示的转移到 WaveRevealState，其余释放。
     */
    public void transferPendingToState(String zoneName) {
        // Uses the same default-locale toLowerCase as startReveal, so both methods find the same
        // key.
        WaveRevealState state = activeReveals.get(zoneName.toLowerCase());
        if (state == null) {
            DaldelinMasqueradeClient.LOGGER.warn(
                    "[WaveRevealManager] transferPending: no state for '{}', releasing", zoneName);
            // Without a state, every queued packet goes back to the handler instead of staying
            // held.
            releasePending();
            return;
        }

        int transferred = 0;
        Iterator<class_2672> it = pendingHeldPackets.iterator();
        while (it.hasNext()) {
            class_2672 packet = it.next();
            // The concurrent queue allows removal through its iterator, so matched packets leave
            // the queue here and the rest stay for the release loop.
            if (state.isChunkExpected(packet.method_11523(), packet.method_11524())) {
                state.holdChunk(packet);
                it.remove();
                transferred++;
            }
        }

        // 清空预注册集合
        pendingHoldChunks.clear();
        // With the pre-registered set cleared just above, later packets for those chunks pass
        // checkAndHoldPending unheld, and the timeout restarts.
        pendingTicks = 0;

        // 释放不匹配的非 expected 包
        int released = 0;
        class_2672 remaining;
        while ((remaining = pendingHeldPackets.poll()) != null) {
            long packed = ((long) remaining.method_11523() << 32) | (remaining.method_11524() & 0xFFFFFFFFL);
            // Marking the chunk before replay lets a checker that consumes the mark with
            // checkAndRemove treat this packet as a release.
            ChunkHoldRegistry.markReleasing(packed);
            class_634 handler = class_310.method_1551().method_1562();
            if (handler != null) {
                handler.method_11128(remaining);
            }
            released++;
        }

        DaldelinMasqueradeClient.LOGGER.info(
                "[WaveRevealManager] Transferred {} pre-held packets to state '{}', " +
                "released {} non-matching",
                transferred, zoneName, released);
    }

    /**
     * 释放所有预拦截的数据包。
     */
    public void releasePending() {
        // Cleared first, so from here on checkAndHoldPending stops queuing packets for these
        // chunks.
        pendingHoldChunks.clear();
        int released = 0;
        class_2672 packet;
        while ((packet = pendingHeldPackets.poll()) != null) {
            long packed = ((long) packet.method_11523() << 32) | (packet.method_11524() & 0xFFFFFFFFL);
            ChunkHoldRegistry.markReleasing(packed);
            class_634 handler = class_310.method_1551().method_1562();
            if (handler != null) {
                handler.method_11128(packet);
            }
            released++;
        }
        if (released > 0) {
            DaldelinMasqueradeClient.LOGGER.info(
                    "[WaveRevealManager] Released {} pending packets", released);
        }
    }

    /** 是否有预注册的待拦截 chunk */
    public boolean hasPendingHold() {
        return !pendingHoldChunks.isEmpty();
    }

    // ==================== 正常波动揭示流程 ====================

    /**
     * 启动一个新的揭示进程。
     *
     * @param zoneName         区域名
     * @param originX          波动起点 X
     * @param originY          波动起点 Y
     * @param originZ          波动起点 Z
     * @param expectedChunks   本次揭示涉及的所有 chunk
     * @param hiding           false = 揭示模式，true = 隐藏模式
     */
    public void startReveal(String zoneName, double originX, double originY, double originZ,
                            Set<Long> expectedChunks, boolean hiding) {
        WaveRevealState existing = activeReveals.get(zoneName.toLowerCase());
        // A running state for the same zone is cancelled before it is replaced; an inactive one is
        // simply overwritten.
        if (existing != null && existing.isActive()) {
            existing.cancel();
        }

        WaveRevealState state = new WaveRevealState(
                zoneName, originX, originY, originZ, expectedChunks, hiding);
        activeReveals.put(zoneName.toLowerCase(), state);

        DaldelinMasqueradeClient.LOGGER.info(
                "[WaveRevealManager] Started {} tracking for zone '{}', chunks={}",
                hiding ? "hide" : "reveal", zoneName, expectedChunks.size());
    }

    /**
     * 取消一个指定区域的揭示进程。
     */
    public void cancelReveal(String zoneName) {
        WaveRevealState state = activeReveals.remove(zoneName.toLowerCase());
        if (state != null) {
            state.cancel();
            DaldelinMasqueradeClient.LOGGER.info(
                    "[WaveRevealManager] Cancelled reveal for zone '{}'", zoneName);
        }
    }

    /** 每 tick 推进各揭示状态（结束的移除）并检测预注册超时 */
    public void tick() {
        Iterator<Map.Entry<String, WaveRevealState>> it = activeReveals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WaveRevealState> entry = it.next();
            // The concurrent map's iterator supports remove, so finished states are dropped during
            // the walk.
            if (!entry.getValue().tick()) {
                it.remove();
            }
        }

        // 检测预注册超时
        if (!pendingHoldChunks.isEmpty() || !pendingHeldPackets.isEmpty()) {
            // Counts ticks while anything is pending. Example: a preRegisterHold at tick 0 with no
            // transfer reaches 100 on the hundredth tick and releases. The else branch resets the
            // count once both the set and the queue are empty.
            pendingTicks++;
            if (pendingTicks >= PENDING_TIMEOUT) {
                DaldelinMasqueradeClient.LOGGER.warn(
                        "[WaveRevealManager] Pending hold timeout ({} chunks, {} packets), releasing",
                        pendingHoldChunks.size(), pendingHeldPackets.size());
                releasePending();
                pendingTicks = 0;
            }
        } else {
            pendingTicks = 0;
        }
    }

    /**
     * 查找包含指定 chunk 的活跃 WaveRevealState。
     *
     * @return 匹配的 state，如果不在任何活跃揭示中则返回 null
     */
    public WaveRevealState getRevealForChunk(int cx, int cz) {
        // When two active states expect the same chunk, which one is returned depends on the map's
        // unspecified iteration order.
        for (WaveRevealState state : activeReveals.values()) {
            if (state.isActive() && state.isChunkExpected(cx, cz)) {
                return state;
            }
        }
        return null;
    }

    /**
     * 取消所有活跃揭示并释放残留的预拦截包。
     */
    public void finishAll() {
        // Queued packets are replayed here, unlike in clear, which drops them.
        releasePending();
        for (WaveRevealState state : activeReveals.values()) {
            state.cancel();
        }
        activeReveals.clear();
    }

    /** 清除所有状态 */
    public void clear() {
        // Discards queued packets without replaying them, and cancels no state.
        pendingHoldChunks.clear();
        pendingHeldPackets.clear();
        pendingTicks = 0;
        activeReveals.clear();
    }

    public boolean hasActiveReveals() {
        return !activeReveals.isEmpty();
    }

    /**
     * Returns null when no state is stored under the lowercased name.
     */
    public WaveRevealState getState(String zoneName) {
        return activeReveals.get(zoneName.toLowerCase());
    }
}
