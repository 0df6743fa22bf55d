/*
 * Keeps a static, thread-safe set of packed chunk coordinates that callers mark before handing a
 * held packet back to the handler. checkAndRemove returns true once for each mark and consumes it.
 */
package com.daldelin.masquerade.client.wave;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局区块释放标记注册表。
 * <p>
 * 释放被拦截的 chunk 数据包前将区块标记为"正在释放"，
 * 之后由检查方查询并消费该标记。
 */
public final class ChunkHoldRegistry {
    private static final Set<Long> releasingChunks = ConcurrentHashMap.newKeySet();

    private ChunkHoldRegistry() {}

    /** 将区块标记为正在释放 */
    public static void markReleasing(long packed) {
        releasingChunks.add(packed);
    }

    /** 检查区块是否被标记为正在释放（同时消费标记） */
    public static boolean checkAndRemove(long packed) {
        return releasingChunks.remove(packed);
    }

    /** 清除所有标记 */
    public static void clear() {
        releasingChunks.clear();
    }
}
