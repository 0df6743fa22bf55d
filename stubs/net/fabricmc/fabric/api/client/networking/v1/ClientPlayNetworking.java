// Stand-in for Fabric API's ClientPlayNetworking: receivers, canSend and send over the stand-in server's connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        class_634 handler = class_310.method_1551().method_1562();
        return handler != null && handler.server.channels.contains(type.id());
    }

    public static void send(class_8710 payload) {
        // With no connection the handler is null and send fails with NullPointerException, whereas
        // Fabric API throws IllegalStateException.
        class_634 handler = class_310.method_1551().method_1562();
        class_2960 id = payload.method_56479().id();
        class_2540 buf = new class_2540();
        PayloadTypeRegistry.playC2S().<class_8710>codec(id).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.method_52979(bytes);
        handler.server.receive(id, bytes);
    }

    /** An arriving payload: decoded at once (as on the network thread), handled on the next client tick. */
    @SuppressWarnings("unchecked")
    public static void arrive(class_2960 id, byte[] bytes) {
        class_8710 payload = PayloadTypeRegistry.playS2C().<class_8710>codec(id).decode(new class_2540(bytes));
        PlayPayloadHandler<class_8710> receiver = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        class_310 client = class_310.method_1551();
        if (receiver != null) client.execute(() -> receiver.receive(payload, () -> client));
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
