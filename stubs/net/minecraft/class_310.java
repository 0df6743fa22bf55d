// Stand-in for Minecraft's MinecraftClient: player, world, screen, task queue, ticks and a hidden GL window.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.MixinWeaver;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class class_310 {
    /**
     * The framebuffer size is fixed here, whereas Minecraft's follows the window.
     */
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 currentScreen;
    private class_634 networkHandler;
    private class_276 framebuffer;
    private final class_757 gameRenderer = new class_757();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** The framebuffer; the first call opens the hidden window and its GL context. */
    public class_276 method_1522() {
        if (framebuffer == null) {
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            long window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "stand-in", 0L, 0L);
            if (window == 0L) throw new IllegalStateException("No GL window");
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            framebuffer = new class_276(WIDTH, HEIGHT);
        }
        return framebuffer;
    }

    public class_634 method_1562() { return networkHandler; }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        // Only stores the screen, whereas Minecraft's setScreen also removes the old screen and
        // initialises the new one.
        if (MixinWeaver.inject(class_310.class, "setScreen", "HEAD", screen)) return;
        currentScreen = screen;
    }

    /** One client tick: the tasks queued before it, then END_CLIENT_TICK. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
        // Only END_CLIENT_TICK fires here, whereas Fabric also fires START_CLIENT_TICK at the
        // start of each client tick.
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    public void connect(class_634 handler) {
        networkHandler = handler;
    }

    /** Enters a new world with the player at the spawn point (8.5, 80, 8.5). */
    public void joinWorld(class_5321<class_1937> dimension) {
        field_1687 = new class_638(dimension);
        field_1724 = new class_746(field_1687, 8.5, 80, 8.5);
        field_1687.entities.add(field_1724);
    }

    public void disconnect() {
        if (field_1687 != null) field_1687.disconnect();
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(networkHandler, this);
        }
        field_1687 = null;
        field_1724 = null;
        networkHandler = null;
        currentScreen = null;
    }

    /** Renders one frame of the world into the framebuffer. */
    public void render() {
        method_1522();
        gameRenderer.renderWorld();
        GL11.glFinish();
    }

    /** The framebuffer's pixels as ARGB, row 0 at the top. */
    public BufferedImage readPixels() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, method_1522().fbo());
        ByteBuffer buf = BufferUtils.createByteBuffer(WIDTH * HEIGHT * 4);
        GL11.glReadPixels(0, 0, WIDTH, HEIGHT, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
                image.setRGB(x, y, (buf.get(i) & 0xFF) << 16 | (buf.get(i + 1) & 0xFF) << 8 | (buf.get(i + 2) & 0xFF));
            }
        }
        return image;
    }

    public void savePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(readPixels(), "png", file);
    }
}
