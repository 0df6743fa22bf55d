/*
 * Checks the zone-edit overlay and the wave composite by rendering frames and comparing pixels,
 * and checks that the GL objects are freed on resource reload and on leaving the world, then
 * rebuilt. arena() and wave() build a fixed scene, px() projects world points to image pixels for
 * the same camera, and sum(), green() and assertUnchanged() compare frames. Standard error is
 * copied into LOG for the whole class, and after all tests any line containing ERROR, "not found"
 * or "Failed" fails the run. IrisTest imports these helpers statically.
 */
package com.daldelin.masquerade.client;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.masquerade.client.render.FullscreenQuad;
import com.daldelin.masquerade.client.render.ShaderProgram;
import com.daldelin.masquerade.client.render.WaveRenderer;
import com.daldelin.masquerade.client.zone.ClientZone;

import host.StandInServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

class RenderTest extends HostTest {
    /**
     * GROUND is the colour sent for every ground chunk; W and H are the frame size in pixels.
     */
    static final int GROUND = 0x406030, W = class_310.WIDTH, H = class_310.HEIGHT;
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    @BeforeAll
    static void teeLog() {
        PrintStream err = System.err;
        // Each byte goes both to the real stderr and to LOG; the true argument flushes on every
        // println.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                LOG.write(b);
            }
        }, true));
    }

    @AfterAll
    static void logIsClean() {
        for (String line : LOG.toString().split("\n")) {
            assertFalse(line.contains("ERROR") || line.contains("not found") || line.contains("Failed"), line);
        }
    }

    @Test
    void zoneEditOverlayDrawsOuterWallsAndClears() {
        join();
        client.field_1724.setPos(8, 100, 24);
        for (int x = -3; x <= 3; x++) for (int z = -4; z <= 2; z++) server.chunk(x, z, GROUND);
        BufferedImage before = frame();
        // a, b and c are ground points at y 64 in chunks (0,-1), (0,-2) and (1,-2), the three
        // pairs sent next.
        int[] a = px(8, 64, -8), b = px(8, 64, -24), c = px(28, 64, -28);
        server.zoneEditVis("edit", 3, 0, -1, 0, -2, 1, -2);
        client.tick();
        BufferedImage on = frame();
        // b is seen through A's outer wall and the A|B edge, a through the outer wall only
        assertEquals(green(before, on, a), green(before, on, b), 2);
        // Counts -1 and 5000 are ignored, so the overlay stays: both the earlier frame and a new
        // one keep at least 8 more green at every point.
        server.zoneEditVis("edit", -1);
        server.zoneEditVis("edit", 5000);
        client.tick();
        for (BufferedImage f : new BufferedImage[] {on, frame()}) {
            for (int[] p : new int[][] {a, b, c}) assertTrue(green(before, f, p) >= 8);
        }
        // The additive fill blend does not outlast the overlay's second frame
        assertEquals(GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.glGetInteger(GL14.GL_BLEND_DST_RGB));

        // A count of 0 clears the overlay, and the frame returns pixel for pixel to the one before
        // it.
        server.zoneEditVis("edit", 0);
        client.tick();
        assertUnchanged(before, frame(), 0, 0, W, H);
    }

    @Test
    void waveCompositeDrawsRingAndFogInsideTheZoneOnly() {
        join();
        BufferedImage base = arena(server);
        ClientZone zone = wave(server);
        BufferedImage on = frame();
        assertTrue(sum(on, ringPx(zone)) > sum(base, ringPx(zone)) + 60);
        assertTrue(sum(on, fogPx(zone)) < sum(base, fogPx(zone)) * 0.6);

        // Outside the zone's scissor rect (box padded by 18, projected) nothing changes
        int x0 = W, y0 = H, x1 = 0, y1 = 0;
        for (int i = 0; i < 8; i++) {
            int[] p = px((i & 1) == 0 ? -18 : 81, (i & 2) == 0 ? 42 : 88, (i & 4) == 0 ? -82 : 17);
            x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
            y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
        }
        // This ensures the rect leaves real margins to compare; the 2 or 3 pixels of slack absorb
        // rounding at its edges.
        assertTrue(x0 > 100 && x1 < W - 100 && y0 > 20);
        // Only the left, right and top margins are compared.
        assertUnchanged(base, on, 0, 0, x0 - 2, H);
        assertUnchanged(base, on, x1 + 3, 0, W, H);
        assertUnchanged(base, on, 0, 0, W, y0 - 2);

        // Ticks until both the wave and the entity glow have ended, capped at 600 ticks, after
        // which the frame must match the base exactly.
        for (int t = 0; t < 600 && (zone.isWaveActive() || zone.getEntityGlow() > 0); t++) client.tick();
        assertFalse(zone.isWaveActive());
        assertUnchanged(base, frame(), 0, 0, W, H);
    }

    @Test
    void glObjectsAreFreedOnReloadAndLeaveThenRebuilt() throws Exception {
        join();
        BufferedImage base = arena(server);
        ClientZone zone = wave(server);
        assertTrue(sum(frame(), ringPx(zone)) > sum(base, ringPx(zone)) + 60);
        int[] ids = glIds();
        // Reloading client resources deletes the program and the VAO; the next frame builds new
        // ones and still draws the ring.
        ResourceManagerHelper.get(class_3264.field_14188).reload();
        assertFalse(GL20.glIsProgram(ids[0]) || GL30.glIsVertexArray(ids[1]));
        assertTrue(sum(frame(), ringPx(zone)) > sum(base, ringPx(zone)) + 60);

        ids = glIds();
        // Disconnecting frees them too, and after a fresh join and scene glIds() checks that the
        // rebuilt ones are live.
        client.disconnect();
        assertFalse(GL20.glIsProgram(ids[0]) || GL30.glIsVertexArray(ids[1]));
        join();
        base = arena(server);
        zone = wave(server);
        assertTrue(sum(frame(), ringPx(zone)) > sum(base, ringPx(zone)) + 60);
        glIds();
    }

    /** Player above the zone "arena" (chunks 0..3 x -4..-1, y 60..70), ground all around; the frame without a wave. */
    static BufferedImage arena(StandInServer s) {
        // This position fixes the camera that every px() projection in this class assumes.
        client.field_1724.setPos(32, 168, 62);
        // Ground covers chunks -8..11 by -12..5, which reaches well past the zone's chunks 0..3 by
        // -4..-1 on every side.
        for (int x = -8; x <= 11; x++) for (int z = -12; z <= 5; z++) s.chunk(x, z, GROUND);
        s.zoneInfo("arena", 0, 60, -64, 63, 70, -1, 16, false, 0);
        client.tick();
        return frame();
    }

    /** A slow reveal from (32, 64, -32) over the 4 chunks around it, ticked until they are out and the radius is 20. */
    static ClientZone wave(StandInServer s) {
        // Chunks (1,-3), (2,-3), (1,-2) and (2,-2) meet at block 32, -32, which is the wave
        // origin.
        int[] chunks = {1, -3, 2, -3, 1, -2, 2, -2};
        s.waveReveal("arena", 32, 64, -32, 0.05f, false, 4, chunks);
        for (int i = 0; i < chunks.length; i += 2) s.chunk(chunks[i], chunks[i + 1], GROUND);
        ClientZone zone = mod().getZoneManager().getZone("arena");
        // Speed 0.05 is 0.15 blocks a tick, so radius 20 takes about 134 ticks; the loop also
        // waits for the reveal state to be dropped, capped at 400 ticks.
        for (int t = 0; t < 400 && (zone.getWaveRadius() < 20 || mod().getWaveRevealManager().getState("arena") != null); t++) {
            client.tick();
        }
        assertTrue(zone.isWaveActive() && zone.getWaveRadius() >= 20 && loaded(2, -2));
        return zone;
    }

    static int[] ringPx(ClientZone z) {
        // A ground point on the ring, one radius from the origin along +x.
        return px(z.getWaveOriginX() + z.getWaveRadius(), 64, z.getWaveOriginZ());
    }

    static int[] fogPx(ClientZone z) {
        // Midway between the ring and the fog radius on the same line; the fog radius is 1.4 times
        // the ring's, so this point lies at 1.2 radii, inside the fog band.
        return px(z.getWaveOriginX() + (z.getWaveRadius() + z.getFogRadius()) / 2, 64, z.getWaveOriginZ());
    }

    static BufferedImage frame() {
        client.render();
        return client.readPixels();
    }

    /** Image pixel of a world point, projected as class_757 does. */
    static int[] px(double x, double y, double z) {
        var p = client.field_1724;
        // Eye height 1.62 is subtracted from the player's feet position to get the offset from the
        // eye.
        Vector4f v = new Vector4f((float) (x - p.method_23317()), (float) (y - p.method_23318() - 1.62),
                (float) (z - p.method_23321()), 1f);
        // The projection is a 70-degree perspective with near 0.05 and far 1000, turned only by
        // the pitch, with no yaw.
        new Matrix4f().perspective((float) Math.toRadians(70), (float) W / H, 0.05f, 1000f)
                .rotateX((float) Math.toRadians(class_757.PITCH_DEGREES)).transform(v);
        // A positive w means the point is in front of the camera; a point behind it would project
        // to a mirrored pixel.
        assertTrue(v.w > 0);
        // NDC -1..1 maps to 0..W, and y is flipped because image rows count downward.
        return new int[] {(int) Math.floor((v.x / v.w * 0.5 + 0.5) * W), H - 1 - (int) Math.floor((v.y / v.w * 0.5 + 0.5) * H)};
    }

    static int sum(BufferedImage img, int[] p) {
        int c = img.getRGB(p[0], p[1]);
        // Sum of red, green and blue, from 0 to 765.
        return (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF);
    }

    static int green(BufferedImage before, BufferedImage after, int[] p) {
        // Green channel after minus before, which is positive where the overlay adds green.
        return (after.getRGB(p[0], p[1]) >> 8 & 0xFF) - (before.getRGB(p[0], p[1]) >> 8 & 0xFF);
    }

    static void assertUnchanged(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        // Bounds are clamped to the image, and x1 and y1 are exclusive.
        for (int y = Math.max(y0, 0); y < Math.min(y1, H); y++) {
            for (int x = Math.max(x0, 0); x < Math.min(x1, W); x++) {
                assertEquals(a.getRGB(x, y), b.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }

    /** The wave program and the quad's VAO, checked to be live. */
    static int[] glIds() throws Exception {
        // Read by reflection from the private statics shader and vao, and both must name live GL
        // objects.
        int[] ids = {((ShaderProgram) field(WaveRenderer.class, "shader")).id(), (int) field(FullscreenQuad.class, "vao")};
        assertTrue(GL20.glIsProgram(ids[0]) && GL30.glIsVertexArray(ids[1]));
        return ids;
    }

    static Object field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
