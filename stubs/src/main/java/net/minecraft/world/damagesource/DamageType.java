// Stand-in for Minecraft 1.21.1's DamageType: the data of a kind of damage (read from damage_type JSON).
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;

public record DamageType(String msgId, float exhaustion) {
    /** Reads the fields the game needs from a data/<namespace>/damage_type/<id>.json file. */
    public static DamageType fromJson(JsonObject json) {
        // Scaling is not read, and a missing exhaustion gives 0.
        if (!json.has("message_id")) {
            throw new IllegalArgumentException("Damage type has no message_id: " + json);
        }
        return new DamageType(json.get("message_id").getAsString(),
                json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F);
    }
}
