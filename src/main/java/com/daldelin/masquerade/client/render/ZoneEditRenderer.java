/*
 * Draws a translucent green column over every chunk of each named zone, with a pulsing outline.
 * Zone sets can be stored under lowercased names from any thread, which only marks the cache
 * dirty. render runs each frame: when the cache is dirty it rebuilds one precomputed record per
 * chunk, then emits the filled faces with additive blending and the outline segments with normal
 * blending. Neighbor flags taken from each zone's own set decide which walls and edges are drawn,
 * so borders shared by chunks of one zone stay hidden.
 */
package com.daldelin.masquerade.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * 区域编辑可视化渲染器
 * <p>
 * 按区域名持久显示区域覆盖的区块（绿色半透明盒+边框）。
 * 支持多个区域同时显示，每个区域名只会出现一次（第二次使用覆盖）。
 */
public class ZoneEditRenderer {

    /** zoneName (lowercase) → 选定的区块集合 */
    private final Map<String, Set<Long>> editZones = new ConcurrentHashMap<>();

    /** 渲染数据缓存需要重建 */
    private volatile boolean cacheDirty = true;

    // ---- 脉冲动画计时 ----
    private static float timeAccum = 0f;
    /**
     * Shared by every instance and advanced only inside render; zero means no frame has been timed
     * yet, so the first frame adds no time.
     */
    private static long lastNanos = 0;

    /**
     * 设置/覆盖某个区域的区块集合。
     * 同名区域会替换旧数据。
     */
    public void setZoneChunks(String zoneName, Set<Long> chunks) {
        // Lowercasing with Locale.ROOT makes "Spawn" and "SPAWN" one entry. The set is stored as
        // given, and its contents are read again only at the next cache rebuild, which the dirty
        // flag triggers. A null name throws at toLowerCase, and a null set throws because the
        // concurrent map rejects null values.
        editZones.put(zoneName.toLowerCase(Locale.ROOT), chunks);
        cacheDirty = true;
    }

    /** 清除指定区域的显示 */
    public void clearZone(String zoneName) {
        editZones.remove(zoneName.toLowerCase(Locale.ROOT));
        cacheDirty = true;
    }

    /** 清除所有区域显示 */
    public void clearAll() {
        editZones.clear();
        cacheDirty = true;
    }

    /** 是否有任何区域正在显示 */
    public boolean hasAny() {
        return !editZones.isEmpty();
    }

    /** 打包 chunk 坐标 */
    private static long packChunk(int cx, int cz) {
        // X goes in the high 32 bits, and Z is masked so a negative Z cannot sign-extend over X.
        // Example: cx=1, cz=-1 gives 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** 渲染数据 - 预计算的区块渲染信息（区块世界坐标范围 + 邻居是否存在） */
    private record ChunkRenderData(float x0, float z0, float x1, float z1,
                                   boolean hasN, boolean hasS, boolean hasW, boolean hasE) {}

    /** 缓存的渲染数据，避免每帧重复计算 */
    private final List<ChunkRenderData> renderDataCache = new ArrayList<>();

    /** WorldRender 渲染回调 */
    public void render(WorldRenderContext ctx) {
        // Returns before any render state is changed, so nothing needs restoring on this path.
        if (editZones.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // ---- 脉冲 alpha 计算 ----
        long now = System.nanoTime();
        if (lastNanos > 0) {
            float dt = (now - lastNanos) / 1_000_000_000f;
            // The step is capped at 0.1 s, so a long gap between frames advances the pulse by at
            // most that much instead of jumping.
            timeAccum += Math.min(dt, 0.1f);
        }
        lastNanos = now;
        // Wraps back to zero before the float grows so large that small frame steps stop
        // registering.
        if (timeAccum > 100_000f) timeAccum = 0f;

        // sin(t*2.5) repeats about every 2.51 s. The fill pulse swings between 0.2 and 1.0, and
        // the edge pulse between 0.6 and 1.0.
        float pulse = 0.6f + 0.4f * (float) Math.sin(timeAccum * 2.5);
        float edgePulse = 0.8f + 0.2f * (float) Math.sin(timeAccum * 2.5);

        class_243 camPos = ctx.camera().method_19326();
        int minY = mc.field_1687.method_31607();
        int maxY = mc.field_1687.method_31600();
        // The column is clamped to at most Y 320 and at least Y -64, even when the world's bounds
        // extend further.
        float topY = Math.min(maxY, 320);
        float botY = Math.max(minY, -64);

        // ---- 设置变换矩阵 ----
        class_4587 matrices = ctx.matrixStack();
        matrices.method_22903();
        // Translating by the negated camera position lets vertices be given in world coordinates.
        // This entry is popped at the end of render, and the two calls must stay paired.
        matrices.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);
        Matrix4f matrix = matrices.method_23760().method_23761();

        // ---- 重建渲染数据缓存 ----
        if (cacheDirty) {
            // Cleared before the rebuild, so a zone set meanwhile marks the cache dirty again.
            cacheDirty = false;
            renderDataCache.clear();
            // Each chunk is tested only against its own zone's set, so two touching zones still
            // draw walls between them, and a chunk listed in two zones yields two records.
            for (var entry : editZones.values()) {
                for (long packed : entry) {
                    // An arithmetic shift and a cast recover X, and the plain cast keeps the low
                    // 32 bits for Z, which inverts packChunk. Example: 0xFFFFFFFF00000002 gives
                    // cx=-1 and cz=2, so the record spans x -16..0 and z 32..48.
                    int cx = (int)(packed >> 32);
                    int cz = (int)(packed);

                    renderDataCache.add(new ChunkRenderData(
                            cx * 16f, cz * 16f, cx * 16f + 16f, cz * 16f + 16f,
                            entry.contains(packChunk(cx, cz - 1)), // hasN (Z-)
                            entry.contains(packChunk(cx, cz + 1)), // hasS (Z+)
                            entry.contains(packChunk(cx - 1, cz)), // hasW (X-)
                            entry.contains(packChunk(cx + 1, cz))  // hasE (X+)
                    ));
                }
            }
        }

        // ---- 填充渲染 ----
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // Depth writes are off so overlapping translucent faces do not hide one another. Culling
        // is off so faces show from both sides whatever their vertex order.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(class_757::method_34540);

        class_289 tessellator = class_289.method_1348();

        // 混合函数：SRC_ALPHA, ONE（加性混合）
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

        // Each vertex below gets a position through the camera matrix and an RGBA color, and fill
        // faces are emitted four vertices at a time.
        class_287 buf = tessellator.method_60827(class_293.class_5596.field_27382, class_290.field_1576);

        // 顶面透明度 15%，侧面 25%，Alpha 包含脉冲效果
        float topAlpha = pulse * 0.15f;
        float sideAlpha = pulse * 0.25f;

        for (ChunkRenderData c : renderDataCache) {
            // 顶面 (Y = topY)
            buf.method_22918(matrix, c.x0, topY, c.z0).method_22915(0.1f, 0.8f, 0.2f, topAlpha);
            buf.method_22918(matrix, c.x0, topY, c.z1).method_22915(0.1f, 0.8f, 0.2f, topAlpha);
            buf.method_22918(matrix, c.x1, topY, c.z1).method_22915(0.1f, 0.8f, 0.2f, topAlpha);
            buf.method_22918(matrix, c.x1, topY, c.z0).method_22915(0.1f, 0.8f, 0.2f, topAlpha);

            // 底面 (Y = botY)，较淡
            float botAlpha = topAlpha * 0.5f;
            buf.method_22918(matrix, c.x0, botY, c.z0).method_22915(0.1f, 0.8f, 0.2f, botAlpha);
            buf.method_22918(matrix, c.x1, botY, c.z0).method_22915(0.1f, 0.8f, 0.2f, botAlpha);
            buf.method_22918(matrix, c.x1, botY, c.z1).method_22915(0.1f, 0.8f, 0.2f, botAlpha);
            buf.method_22918(matrix, c.x0, botY, c.z1).method_22915(0.1f, 0.8f, 0.2f, botAlpha);

            // 侧壁（仅当邻居不存在时）
            if (!c.hasN) { // Z- 面
                buf.method_22918(matrix, c.x0, botY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, botY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, topY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x0, topY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
            }

            if (!c.hasS) { // Z+ 面
                buf.method_22918(matrix, c.x0, botY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x0, topY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, topY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, botY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
            }

            if (!c.hasW) { // X- 面
                buf.method_22918(matrix, c.x0, botY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x0, topY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x0, topY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x0, botY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
            }

            if (!c.hasE) { // X+ 面
                buf.method_22918(matrix, c.x1, botY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, botY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, topY, c.z1).method_22915(0.15f, 1f, 0.3f, sideAlpha);
                buf.method_22918(matrix, c.x1, topY, c.z0).method_22915(0.15f, 1f, 0.3f, sideAlpha);
            }
        }

        class_9801 builtFill = buf.method_60794();
        if (builtFill != null) {
            class_286.method_43433(builtFill);
        }

        // ---- 边框线框 ----
        RenderSystem.defaultBlendFunc();
        // The outline uses the default blend function set just above. The width of 3 is set back
        // to 1 at the end of render.
        RenderSystem.lineWidth(3.0f);

        class_287 lineBuf = tessellator.method_60827(class_293.class_5596.field_29344, class_290.field_1576);
        float lr = 0.4f, lg = 1f, lb = 0.5f, la = edgePulse;

        for (ChunkRenderData c : renderDataCache) {
            // 水平边框线条
            if (!c.hasN) { // Z- 一侧
                // Top and bottom edges are drawn only along exposed sides, matching the walls of
                // the fill pass.
                drawLine(lineBuf, matrix, c.x0, topY, c.z0, c.x1, topY, c.z0, lr, lg, lb, la);
                drawLine(lineBuf, matrix, c.x0, botY, c.z0, c.x1, botY, c.z0, lr, lg, lb, la);
            }
            if (!c.hasS) { // Z+ 一侧
                drawLine(lineBuf, matrix, c.x0, topY, c.z1, c.x1, topY, c.z1, lr, lg, lb, la);
                drawLine(lineBuf, matrix, c.x0, botY, c.z1, c.x1, botY, c.z1, lr, lg, lb, la);
            }
            if (!c.hasW) { // X- 一侧
                drawLine(lineBuf, matrix, c.x0, topY, c.z0, c.x0, topY, c.z1, lr, lg, lb, la);
                drawLine(lineBuf, matrix, c.x0, botY, c.z0, c.x0, botY, c.z1, lr, lg, lb, la);
            }
            if (!c.hasE) { // X+ 一侧
                drawLine(lineBuf, matrix, c.x1, topY, c.z0, c.x1, topY, c.z1, lr, lg, lb, la);
                drawLine(lineBuf, matrix, c.x1, botY, c.z0, c.x1, botY, c.z1, lr, lg, lb, la);
            }

            // 垂直边框线条（边界转角）
            if (!c.hasN || !c.hasW) { drawLine(lineBuf, matrix, c.x0, botY, c.z0, c.x0, topY, c.z0, lr, lg, lb, la); }
            // A vertical corner line needs at least one of its two adjacent sides exposed.
            // Example: a chunk with same-zone neighbors at both Z- and X+ draws no line at (x1,
            // z0).
            if (!c.hasN || !c.hasE) { drawLine(lineBuf, matrix, c.x1, botY, c.z0, c.x1, topY, c.z0, lr, lg, lb, la); }
            if (!c.hasS || !c.hasE) { drawLine(lineBuf, matrix, c.x1, botY, c.z1, c.x1, topY, c.z1, lr, lg, lb, la); }
            if (!c.hasS || !c.hasW) { drawLine(lineBuf, matrix, c.x0, botY, c.z1, c.x0, topY, c.z1, lr, lg, lb, la); }
        }

        class_9801 builtLines = lineBuf.method_60794();
        if (builtLines != null) {
            class_286.method_43433(builtLines);
        }

        // ---- 恢复渲染状态 ----
        RenderSystem.depthMask(true);
        // State is set back to fixed values, not to whatever was active before render was called.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.lineWidth(1.0f);
        matrices.method_22909();
    }

    /** 绘制一条 DEBUG_LINES 线段 */
    private static void drawLine(class_287 buf, Matrix4f matrix,
                                 float x0, float y0, float z0,
                                 float x1, float y1, float z1,
                                 float r, float g, float b, float a) {
        buf.method_22918(matrix, x0, y0, z0).method_22915(r, g, b, a);
        buf.method_22918(matrix, x1, y1, z1).method_22915(r, g, b, a);
    }
}
