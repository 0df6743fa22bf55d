// Stand-in for Minecraft's PacketByteBuf: a growable byte buffer with a reader index.
package net.minecraft;

import java.util.Arrays;

public class class_2540 {
    private byte[] bytes;
    private int readerIndex = 0;
    private int writerIndex;

    public class_2540() {
        this(new byte[0]);
    }

    public class_2540(byte[] content) {
        bytes = content.clone();
        writerIndex = content.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public class_2540 method_52983(byte[] src) {
        if (writerIndex + src.length > bytes.length) bytes = Arrays.copyOf(bytes, writerIndex + src.length);
        System.arraycopy(src, 0, bytes, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    public class_2540 method_52979(byte[] dst) {
        if (dst.length > readableBytes()) throw new IndexOutOfBoundsException("Not enough readable bytes");
        System.arraycopy(bytes, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }
}
