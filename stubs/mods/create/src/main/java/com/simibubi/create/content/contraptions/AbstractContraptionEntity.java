// Stands in for Create's AbstractContraptionEntity: the entity that carries a contraption, moving it without rotating.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractContraptionEntity extends Entity {
    private final Contraption contraption;

    public AbstractContraptionEntity(Level level, Contraption contraption, Vec3 anchor) {
        super(level);
        this.contraption = contraption;
        contraption.entity = this;
        setPos(anchor.x, anchor.y, anchor.z);
        setOldPos();
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** Moves by its motion. */
    @Override
    public void tick() {
        setOldPos();
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
    }

    /** Where the contraption's anchor is this frame, between the last tick's position and this one's. */
    public Vec3 getAnchorVec(float partialTicks) {
        return new Vec3(xo + (getX() - xo) * partialTicks, yo + (getY() - yo) * partialTicks, zo + (getZ() - zo) * partialTicks);
    }

    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        return local.add(getAnchorVec(partialTicks));
    }

    public Vec3 toLocalVector(Vec3 global, float partialTicks) {
        return global.subtract(getAnchorVec(partialTicks));
    }

    /** The contraption does not rotate, so directions stay as they are. */
    public Vec3 applyRotation(Vec3 direction, float partialTicks) {
        return direction;
    }

    public Vec3 reverseRotation(Vec3 direction, float partialTicks) {
        return direction;
    }

    /** How fast a point of the contraption moves; without rotation every point moves with the anchor. */
    public Vec3 getContactPointMotion(Vec3 globalContactPoint) {
        return getDeltaMovement();
    }
}
