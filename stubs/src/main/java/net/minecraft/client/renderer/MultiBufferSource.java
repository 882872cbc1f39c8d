// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type; the stand-in's buffers draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder memory) { return new BufferSource(memory); }

    /** A source whose batches are drawn on {@link #endBatch()}. */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder memory;

        protected BufferSource(ByteBufferBuilder memory) {
            this.memory = memory;
        }

        @Override public VertexConsumer getBuffer(RenderType type) { return VertexConsumer.NOTHING; }

        /** Draws what was batched: nothing, with no GPU. */
        public void endBatch() {}

        /** Draws one render type's batch: nothing, with no GPU. */
        public void endBatch(RenderType type) {}
    }
}
