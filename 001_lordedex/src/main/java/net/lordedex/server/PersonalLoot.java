package net.lordedex.server;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The seam to the personal-loot layer. The base class answers as if no bridge were installed; a bridge
 * overrides these calls and is put in place through {@link #install}.
 */
public abstract class PersonalLoot {

    /** What an opened menu carries: the block position and an identity string. */
    public record Copy(BlockPos at, String what) {
    }

    /**
     * A box binding: its id, origin, position, the bridge's opaque {@code handle}, and whether it is
     * still renewable.
     */
    public record Box(UUID id, BlockPos origin, BlockPos at, Object handle, boolean renewable) {

        /** The same binding with {@code renewable} turned off. */
        public Box fixed() {
            // Only allocates when the flag is actually on, so an already fixed binding comes back
            // as the same instance.
            return renewable ? new Box(id, origin, at, handle, false) : this;
        }
    }

    /**
     * No overrides, so every call on it answers the base-class default: false, null or nothing
     * done.
     */
    public static final PersonalLoot NONE = new PersonalLoot() {
    };

    /**
     * Starts as NONE, so installed() never returns null even before any bridge is set.
     */
    private static PersonalLoot installed = NONE;

    public static PersonalLoot installed() {
        return installed;
    }

    /** Install the bridge implementation, or {@code null} to fall back to the inert {@link #NONE}. */
    public static void install(PersonalLoot bridge) {
        // Passing null restores the inert default rather than storing null.
        installed = (bridge == null) ? NONE : bridge;
    }

    /** True when a real bridge is installed. */
    public boolean present() {
        // A bridge must override this to report true; the base answer marks "no bridge".
        return false;
    }

    /** The copy carried by an opened menu, or {@code null} when there is none. */
    public Copy copyOn(AbstractContainerMenu menu, Level level) {
        return null;
    }

    /** True for a personal box; always false without a bridge. */
    public boolean isPersonal(BlockEntity box) {
        return false;
    }

    /** Convert the box at a position; answers whether it was converted. */
    public boolean convert(Level level, BlockPos at) {
        return false;
    }

    /** Arm a box with a loot table and seed; answers whether it was armed. */
    public boolean arm(BlockEntity box, String table, long seed) {
        return false;
    }

    /** Refresh a box; does nothing without a bridge. */
    public void refresh(Level level, BlockEntity box) {
    }

    /**
     * Open the box at a position for a player. {@code true} means the bridge handled the use;
     * {@code false} leaves it to the caller.
     */
    public boolean open(ServerPlayer who, BlockPos at, Direction face) {
        // The base answer leaves every use to the caller's normal handling.
        return false;
    }

    /** The binding a block entity carries, or {@code null}. */
    public Box boxOf(BlockEntity box) {
        return null;
    }

    /** The binding a cart carries, or {@code null}. */
    public Box boxOf(Entity cart) {
        return null;
    }

    /** True when the player holds a copy of {@code box}; false without a bridge. */
    public boolean holdsCopy(Box box, ServerPlayer who) {
        return false;
    }

    /** Renew {@code box} for the player; answers whether a copy was renewed. */
    public boolean renew(Box box, ServerPlayer who) {
        return false;
    }
}
