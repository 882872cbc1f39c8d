/*
 * Precomputes the render pieces for one hunt geometry. Each side becomes a wall with cull bounds
 * for the whole side and for every span, and each pylon becomes a post with its own bounds. Span
 * ends and posts in the same block column share one Sample, so that column's ground height is read
 * and cached once per mesh rather than once per piece. Bounds and Sample keep per-frame state (the
 * last cull box, the last height read) that later calls to visible and ground update. Building a
 * mesh bumps the rebuild counter.
 */
package net.lordedex.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

final class HuntMesh {
    static final float SKIRT = 3.0f;
    static final float PYLON_HEIGHT = 26.0f;
    static final float PYLON_WIDTH = 0.45f;
    /**
     * Horizontal pad so a side whose ends share an x or z value still gets a box with some width
     * for frustum tests.
     */
    private static final double MARGIN = 0.01;

    final HuntCells.Geometry geometry;
    final List<Wall> walls;
    final List<Post> posts;

    record Wall(HuntShape.Side side, Bounds bounds, List<Segment> spans) {}

    record Segment(HuntShape.Span span, Bounds bounds, Sample from, Sample to) {}

    record Post(HuntShape.Post shape, Bounds bounds, Sample ground) {}

    HuntMesh(ClientLevel level, HuntCells.Geometry geometry) {
        this.geometry = geometry;
        var shape = HuntShape.prepare(geometry);
        // Keyed by packed block column and alive only during this constructor, so columns are
        // shared within one mesh only.
        Map<Long, Sample> samples = new HashMap<>();
        walls = shape.sides().stream()
                .map(side -> new Wall(side, new Bounds(level, side.from(), side.to(), MARGIN),
                        side.spans().stream()
                                .map(span -> new Segment(span,
                                        new Bounds(level, span.from(), span.to(), MARGIN),
                                        sample(samples, span.from()), sample(samples, span.to())))
                                .toList()))
                .toList();
        posts = shape.posts().stream()
                .map(post -> new Post(post, new Bounds(level, post.at(), post.at(), (double) PYLON_WIDTH),
                        sample(samples, post.at())))
                .toList();
        HuntStats.rebuilt();
    }

    private static Sample sample(Map<Long, Sample> samples, HuntShape.Point point) {
        int x = (int) Math.floor(point.x());
        int z = (int) Math.floor(point.z());
        // x fills the high 32 bits and z the low 32. Masking z keeps a negative z from
        // sign-extending over x, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) | (z & 0xffff_ffffL);
        return samples.computeIfAbsent(key, ignored -> new Sample(x, z));
    }

    /** Cull bounds; the box is rebuilt only when the camera's vertical band changes. */
    static final class Bounds {
        private final double minX;
        private final double minZ;
        private final double maxX;
        private final double maxZ;
        private final double floor;
        private final double ceiling;
        private double low;
        private double high;
        private AABB box;

        Bounds(ClientLevel level, HuntShape.Point from, HuntShape.Point to, double margin) {
            minX = Math.min(from.x(), to.x()) - margin;
            minZ = Math.min(from.z(), to.z()) - margin;
            maxX = Math.max(from.x(), to.x()) + margin;
            maxZ = Math.max(from.z(), to.z()) + margin;
            // The band reaches below the world floor by the skirt and above the build limit by the
            // pylon height.
            floor = level.getMinBuildHeight() - SKIRT;
            ceiling = level.getMaxBuildHeight() + PYLON_HEIGHT;
        }

        boolean visible(Frustum frustum, double cameraY) {
            // Without a frustum nothing is culled.
            if (frustum == null) return true;
            double nextLow = HuntField.lowerBound(floor, cameraY);
            double nextHigh = HuntField.upperBound(ceiling, cameraY);
            // The bounds snap the camera to its 16-block section, so a new box is made only when a
            // section change moves the band. E.g. cameraY 70 snaps to 64, giving a low of
            // min(floor, 0).
            if (box == null || low != nextLow || high != nextHigh) {
                low = nextLow;
                high = nextHigh;
                box = new AABB(minX, low, minZ, maxX, high, maxZ);
            }
            return frustum.isVisible(box);
        }
    }

    /** Ground height of one block column, shared by every span end and post in it; a column in an unloaded chunk reads as the world floor and the chunk is never loaded for it. */
    static final class Sample {
        private final int x;
        private final int z;
        private final HuntField.Ground cached = new HuntField.Ground();

        Sample(int x, int z) {
            this.x = x;
            this.z = z;
        }

        float ground(ClientLevel level, long now) {
            // Passing false means an unloaded chunk is never loaded here, only reported as null. x
            // >> 4 floors for negatives, so x = -1 lands in chunk -1.
            LevelChunk found = level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
            if (found == null) {
                // Dropping the cached chunk forces a fresh read once the chunk is back.
                cached.forget();
                return level.getMinBuildHeight();
            }
            if (!cached.known(found, now)) {
                // The heightmap takes local coordinates 0..15 (x & 0xf turns -1 into 15), and the
                // result is clamped to the world floor.
                cached.sampled(found, now, Math.max(level.getMinBuildHeight(),
                        found.getHeight(Heightmap.Types.WORLD_SURFACE, x & 0xf, z & 0xf)));
                HuntStats.sampled();
            } else {
                HuntStats.cacheHit();
            }
            return cached.height();
        }
    }
}
