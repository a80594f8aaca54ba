// Stand-in for ManasCore's EntityEvents: what entity hooks decide, such as how a projectile's hit resolves.
package io.github.manasmods.manascore.skill.api;

public final class EntityEvents {
    private EntityEvents() {}

    /** How a projectile's hit on an entity is to resolve; the stand-in leaves it to the projectile. */
    public enum ProjectileHitResult {
        DEFAULT
    }
}
