// Stand-in for NeoForge's EntityEvent: an event about one entity.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    /** An entity crossed into another 16-block section; positions are SectionPos-packed. */
    public static class EnteringSection extends EntityEvent {
        private final long packedOldPos;
        private final long packedNewPos;

        public EnteringSection(Entity entity, long packedOldPos, long packedNewPos) {
            super(entity);
            this.packedOldPos = packedOldPos;
            this.packedNewPos = packedNewPos;
        }

        public long getPackedOldPos() { return packedOldPos; }

        public long getPackedNewPos() { return packedNewPos; }

        public boolean didChunkChange() {
            return net.minecraft.core.SectionPos.x(packedOldPos) != net.minecraft.core.SectionPos.x(packedNewPos)
                    || net.minecraft.core.SectionPos.z(packedOldPos) != net.minecraft.core.SectionPos.z(packedNewPos);
        }
    }
}
