/*
 * Runs the wave composite with an Iris shader pack switched on through IrisApi. The frame must
 * show the ring and the fog, the pipeline must keep a scene-depth snapshot the size of the frame,
 * and renderPostIris must draw only once per frame. The test reuses RenderTest's arena, wave and
 * pixel helpers, and the pack is switched off after each test.
 */
package com.daldelin.masquerade.client;

import static com.daldelin.masquerade.client.RenderTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.masquerade.client.render.MasqueradeRenderPipeline;
import com.daldelin.masquerade.client.render.SceneDepth;
import com.daldelin.masquerade.client.zone.ClientZone;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import net.irisshaders.iris.api.v0.IrisApi;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class IrisTest extends HostTest {

    @AfterEach
    void packOff() {
        IrisApi.getInstance().setShaderPackInUse(false);
    }

    @Test
    void compositeIsDeferredPastIrisOncePerFrameWithTheDepthSnapshot() throws Exception {
        IrisApi.getInstance().setShaderPackInUse(true);
        join();
        BufferedImage base = arena(server);
        ClientZone zone = wave(server);
        int[] ring = ringPx(zone), fog = fogPx(zone);
        BufferedImage iris = frame();
        // These are the same thresholds RenderTest uses without Iris: the ring is more than 60
        // brighter in summed RGB, and the fog is below 60% of the base.
        assertTrue(sum(iris, ring) > sum(base, ring) + 60);
        assertTrue(sum(iris, fog) < sum(base, fog) * 0.6);
        SceneDepth depth = (SceneDepth) field(MasqueradeRenderPipeline.class, "sceneDepth");
        assertTrue(depth.texId() != 0 && depth.width() == W && depth.height() == H);
        // A second call within the same frame leaves every pixel as it was.
        MasqueradeRenderPipeline.renderPostIris();
        assertUnchanged(iris, client.readPixels(), 0, 0, W, H);
        // Deferred pass reads the snapshot: it still draws with the main depth wiped (as Iris may)
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, client.method_1522().fbo());
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        // Setting deferredToPostIris by reflection re-arms the pass after the main depth was
        // cleared; the fog still darkening shows that the pass reads the snapshot.
        Field deferred = MasqueradeRenderPipeline.class.getDeclaredField("deferredToPostIris");
        deferred.setAccessible(true);
        deferred.set(null, true);
        MasqueradeRenderPipeline.renderPostIris();
        assertTrue(sum(client.readPixels(), fog) < sum(iris, fog) * 0.6);

        IrisApi.getInstance().setShaderPackInUse(false);
        // With the pack off the vanilla path draws the composite, its fog pixel matches the Iris
        // frame within 3, and a later renderPostIris again changes nothing.
        BufferedImage vanilla = frame();
        assertTrue(sum(vanilla, ring) > sum(base, ring) + 60);
        assertEquals(sum(iris, fog), sum(vanilla, fog), 3);
        MasqueradeRenderPipeline.renderPostIris();
        assertUnchanged(vanilla, client.readPixels(), 0, 0, W, H);
    }
}
