// Stand-in for Ponder's PonderSceneRegistrationHelper: ties storyboards (schematic + builder) to the items they explain.
package net.createmod.ponder.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;

public class PonderSceneRegistrationHelper<T> {
    /** A scene's steps. */
    @FunctionalInterface
    public interface PonderStoryBoard {
        void make(SceneBuilder scene, SceneBuildingUtil util);
    }

    /** One storyboard: its schematic name and its steps. */
    public record StoryBoard(String schematic, PonderStoryBoard board) {}

    private final Map<T, List<StoryBoard>> boards = new LinkedHashMap<>();

    @SafeVarargs
    public final MultiSceneBuilder forComponents(T... components) { return new MultiSceneBuilder(List.of(components)); }

    public Map<T, List<StoryBoard>> boards() { return boards; }

    public class MultiSceneBuilder {
        private final List<T> components;

        MultiSceneBuilder(List<T> components) {
            this.components = components;
        }

        public MultiSceneBuilder addStoryBoard(String schematic, PonderStoryBoard board) {
            for (T component : components) boards.computeIfAbsent(component, c -> new ArrayList<>()).add(new StoryBoard(schematic, board));
            return this;
        }
    }
}
