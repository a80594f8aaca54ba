// Stand-in for Minecraft 1.21.1's MobEffectInstance: an effect on an entity, with duration, level and (as Tensura adds) its source.
package net.minecraft.world.effect;

import java.util.UUID;

import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements TensuraMobEffectInstance {
    /** A duration of -1 never runs out. */
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private UUID source;
    private AbilitySlot sourceAbility;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
        this.source = other.source;
        this.sourceAbility = other.sourceAbility;
    }

    @Override
    public AbilitySlot tensura$getSourceAbility() {
        return sourceAbility;
    }

    @Override
    public UUID tensura$getSource() {
        return source;
    }

    @Override
    public void tensura$setSource(UUID source, AbilitySlot ability) {
        this.source = source;
        this.sourceAbility = ability;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.value() == other.value();
    }

    /**
     * Merges a new application: a higher level wins, or the same level with a longer duration.
     * The newcomer's particles and icon are kept, and its ambience where it wins or is not ambient.
     */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // When a stronger effect replaces a weaker one that would outlast it, vanilla keeps the
        // old one hidden and restores it once the stronger runs out; this stub drops it, and tick
        // has no such fallback either.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration()
                || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (changed || ambient && !other.ambient) {
            ambient = other.ambient;
            changed = true;
        }
        if (visible != other.visible || showIcon != other.showIcon) {
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One tick of the effect; false once it has run out or its tick ended it. */
    public boolean tick(LivingEntity entity) {
        if (duration == 0) {
            return false;
        }
        MobEffect type = effect.value();
        if (type.shouldApplyEffectTickThisTick(duration, amplifier) && !type.applyEffectTick(entity, amplifier)) {
            return false;
        }
        if (!isInfiniteDuration()) {
            duration--;
        }
        return duration != 0;
    }

    @Override
    public String toString() {
        return effect.unwrapKey().map(k -> k.location().toString()).orElse("?") + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
