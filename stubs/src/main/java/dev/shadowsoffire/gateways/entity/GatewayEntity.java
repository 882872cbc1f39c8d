// Stand-in for Gateways' GatewayEntity (gateways:normal_gateway): a gateway opened for a gate, which the game saves with its gate id.
package dev.shadowsoffire.gateways.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GatewayEntity extends Entity {
    public static final EntityType<GatewayEntity> NORMAL = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("gateways", "normal_gateway"),
            EntityType.Builder.<GatewayEntity>of(GatewayEntity::new, net.minecraft.world.entity.MobCategory.MISC).build("normal_gateway"));

    private ResourceLocation gate;

    public GatewayEntity(EntityType<GatewayEntity> type, Level level) {
        super(type, level);
    }

    /** Opens a gateway of a gate at a place, as a gate pearl does. */
    public static GatewayEntity open(ServerLevel level, double x, double y, double z, ResourceLocation gate) {
        GatewayEntity gateway = new GatewayEntity(NORMAL, level);
        gateway.gate = gate;
        gateway.setPos(x, y, z);
        level.addFreshEntity(gateway);
        return gateway;
    }

    public ResourceLocation gate() { return gate; }

    @Override public CompoundTag saveWithoutId(CompoundTag into) {
        super.saveWithoutId(into);
        if (gate != null) into.putString("gate", gate.toString());
        return into;
    }

    /**
     * The gate is won: its rewards are given, each command reward run as the gateway at op level 2 (the gate's data is
     * data/NS/gateways/PATH.json; the stand-in gives only its command rewards), and the gateway closes.
     */
    public void win() {
        ServerLevel level = (ServerLevel) level();
        String path = "data/" + gate.getNamespace() + "/gateways/" + gate.getPath() + ".json";
        try (InputStream in = GatewayEntity.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement reward : json.getAsJsonArray("rewards")) {
                    JsonObject one = reward.getAsJsonObject();
                    if (!"gateways:command".equals(one.get("type").getAsString())) continue;
                    var source = new net.minecraft.commands.CommandSourceStack(line -> {}, position(), level, 2,
                            "Gateway", level.getServer(), this);
                    level.getServer().getCommands().performPrefixedCommand(source, one.get("command").getAsString());
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        discard();
    }
}
