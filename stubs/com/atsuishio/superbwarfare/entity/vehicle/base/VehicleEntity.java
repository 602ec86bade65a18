// Stand-in for Superb Warfare's vehicle base: seats and hitboxes from the vehicle's data file,
// health and wreck, driver input, driving, passenger placement and weapon hooks. Written in Java,
// as the host is, so its getters read as properties from Kotlin.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.config.server.VehicleConfig;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.tools.OBB;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public abstract class VehicleEntity extends Entity {
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.m_135353_(VehicleEntity.class, EntityDataSerializers.f_135029_);
    private static final Map<EntityType<?>, VehicleData> DATA = new HashMap<>();

    public final List<OBBInfo> obb = new ArrayList<>();
    /** Gives an entity a seat index of 0 or more when it boards; -1 or null means the first free seat. */
    public Function<Entity, Integer> entityIndexOverride;
    public int collisionCoolDown;
    /** Driver key state, as the driver's client sends it. */
    public boolean leftInput, rightInput, upInput, backInput, decoyInput;
    protected float roll, prevRoll;
    private Entity[] seated;
    private int energy;
    private int hornCoolDown;

    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        for (var box : computed().getHitboxes()) obb.add(VehicleData.Companion.hitbox(box));
    }

    public VehicleData computed() {
        return DATA.computeIfAbsent(m_6095_(), type -> VehicleData.Companion.load(ForgeRegistries.ENTITY_TYPES.getKey(type)));
    }

    private Entity[] seats() {
        if (seated == null) seated = new Entity[computed().seats().size()];
        return seated;
    }

    public Entity getNthEntity(int index) {
        return index >= 0 && index < seats().length ? seats()[index] : null;
    }

    public int getSeatIndex(Entity entity) {
        for (int i = 0; i < seats().length; i++) if (seats()[i] == entity) return i;
        return -1;
    }

    private int seatFor(Entity entity) {
        Integer wanted = entityIndexOverride == null ? null : entityIndexOverride.apply(entity);
        if (wanted != null && wanted >= 0) return wanted < seats().length && seats()[wanted] == null ? wanted : -1;
        for (int i = 0; i < seats().length; i++) if (seats()[i] == null) return i;
        return -1;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !isWreck() && seatFor(passenger) >= 0;
    }

    @Override
    protected void m_20348_(Entity passenger) {
        seats()[seatFor(passenger)] = passenger;
        super.m_20348_(passenger);
    }

    @Override
    protected void m_20351_(Entity passenger) {
        int index = getSeatIndex(passenger);
        if (index >= 0) seats()[index] = null;
        super.m_20351_(passenger);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player.m_20202_() == this || isWreck()) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    public float getHealth() {
        return f_19804_.m_135370_(HEALTH);
    }

    public boolean isWreck() {
        return getHealth() <= 0f;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_6673_(source)) return false;
        onHurt(amount, source.m_7639_(), true);
        return true;
    }

    /** Takes hull damage; at zero health the vehicle becomes a wreck and is destroyed. */
    public void onHurt(float amount, Entity attacker, boolean send) {
        if (isWreck()) return;
        f_19804_.m_135381_(HEALTH, Math.max(0f, getHealth() - amount));
        if (isWreck()) destroy();
    }

    /** Throws everyone out with a blast sound; the wreck stays. */
    public void destroy() {
        for (Entity passenger : new ArrayList<>(m_20197_())) passenger.m_8127_();
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11937_, SoundSource.NEUTRAL, 4f, 1f);
    }

    public boolean leftInputDown() { return leftInput; }
    public boolean rightInputDown() { return rightInput; }
    public boolean upInputDown() { return upInput; }
    public boolean backInputDown() { return backInput; }
    public boolean decoyInputDown() { return decoyInput; }

    public void horn() {
        if (hornCoolDown > 0) return;
        hornCoolDown = 20;
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.VEHICLE_HORN.get(), SoundSource.NEUTRAL, 2f, 1f);
    }

    public int getMaxEnergy() { return 1000; }
    public int getEnergy() { return energy; }
    public void setEnergy(int value) { energy = Math.max(0, Math.min(value, getMaxEnergy())); }
    public void consumeEnergy(int amount) { setEnergy(energy - amount); }
    public boolean hasEnergyStorage() { return getMaxEnergy() > 0; }

    /** The engine runs while it has energy and the driver holds forward or back. */
    public boolean engineRunning() {
        return getEnergy() > 0 && (upInputDown() || backInputDown());
    }

    public float getYaw(float partial) { return Mth.m_14189_(partial, f_19859_, m_146908_()); }
    public float getPitch(float partial) { return Mth.m_14179_(partial, f_19860_, m_146909_()); }
    public float getRoll(float partial) { return Mth.m_14179_(partial, prevRoll, roll); }
    public float getRotateOffsetHeight() { return computed().getRotateOffsetHeight(); }

    /** Position, then yaw, pitch and roll about a pivot rotateOffsetHeight above the feet. */
    public Matrix4d getVehicleTransform(float ticks) {
        double h = getRotateOffsetHeight();
        return new Matrix4d()
                .translate(Mth.m_14139_(ticks, f_19854_, m_20185_()), Mth.m_14139_(ticks, f_19855_, m_20186_()) + h,
                        Mth.m_14139_(ticks, f_19856_, m_20189_()))
                .rotateY(-Math.toRadians(getYaw(ticks)))
                .rotateX(Math.toRadians(getPitch(ticks)))
                .rotateZ(Math.toRadians(getRoll(ticks)))
                .translate(0, -h, 0);
    }

    /** Every named part of this vehicle rides the vehicle's own frame. */
    public Matrix4d getTransformFromString(String name, float ticks) {
        return getVehicleTransform(ticks);
    }

    public Matrix4d getTransformFromString(String name) {
        return getTransformFromString(name, 1f);
    }

    /** Forward direction of the seat the entity sits in. */
    public Vec3 getTransformDirection(float partial, Entity entity) {
        int index = getSeatIndex(entity);
        String name = index >= 0 ? computed().seats().get(index).getTransform() : null;
        Vector3d dir = getTransformFromString(name, partial).transformDirection(new Vector3d(0, 0, 1)).normalize();
        return new Vec3(dir.x, dir.y, dir.z);
    }

    public void updateOBB() {
        for (OBBInfo info : obb) {
            Matrix4d frame = getTransformFromString(info.getTransform(), 1f);
            Vec3 p = info.getPosition();
            frame.transformPosition(p.f_82479_, p.f_82480_, p.f_82481_, info.getObb().getCenter());
            info.getObb().updateRotation(frame.getNormalizedRotation(new Quaterniond()));
            Vec3 s = info.getSize();
            info.getObb().setExtents(new Vector3d(s.f_82479_, s.f_82480_, s.f_82481_));
        }
    }

    public OBBInfo getCollisionOBBInfo() {
        for (OBBInfo info : obb) if (info.getPart() == OBB.Part.COLLISION) return info;
        return null;
    }

    public OBB getCollisionOBB() {
        OBBInfo info = getCollisionOBBInfo();
        return info == null ? null : info.getObb();
    }

    /** Flattens soft blocks (plants, snow) where the wheels roll. */
    public void terrainCompact(List<Vec3> positions) {
        for (Vec3 position : positions) {
            BlockPos pos = BlockPos.m_274446_(position);
            BlockState state = m_9236_().m_8055_(pos);
            if (!state.getSolid() && !state.getFluid() && state != BlockState.AIR) m_9236_().m_46597_(pos, BlockState.AIR);
        }
    }

    public void vMove(MoverType type, Vec3 movement) {
        m_6478_(type, movement);
    }

    /** Driving: the driver's input turns and pushes the vehicle, gravity pulls it, then it moves. */
    @Override
    public void m_6075_() {
        super.m_6075_();
        prevRoll = roll;
        if (collisionCoolDown > 0) collisionCoolDown--;
        if (hornCoolDown > 0) hornCoolDown--;
        Vec3 motion = m_20184_();
        boolean driven = getNthEntity(0) != null && !isWreck() && engineRunning();
        if (driven) {
            double thrust = upInputDown() ? 0.04 : backInputDown() ? -0.02 : 0;
            motion = motion.m_82549_(Vec3.m_82498_(0f, m_146908_()).m_82490_(thrust));
            if (hasEnergyStorage() && thrust != 0) consumeEnergy(1);
            if (motion.m_165924_() > 0.01) m_146922_(m_146908_() + ((rightInputDown() ? 3f : 0f) - (leftInputDown() ? 3f : 0f)));
        }
        m_20256_(new Vec3(motion.f_82479_ * 0.9, motion.f_82480_ - 0.04, motion.f_82481_ * 0.9));
        double speed = m_20184_().m_165924_();
        vMove(MoverType.SELF, m_20184_());
        if (f_19862_ && collisionCoolDown == 0 && speed > 0.1) collisionCoolDown = 4;
        if (m_20096_()) {
            List<Vec3> wheels = new ArrayList<>();
            for (OBBInfo info : obb) {
                if (info.getPart() != OBB.Part.WHEEL) continue;
                Vector3d c = info.getObb().getCenter();
                wheels.add(new Vec3(c.x, m_20186_() + 0.5, c.z));
            }
            terrainCompact(wheels);
        }
        updateOBB();
    }

    public void passengerPos(Entity entity, Entity.MoveFunction callback, Vec3 pos, String transform) {
        Vector3d at = getTransformFromString(transform, 1f).transformPosition(new Vector3d(pos.f_82479_, pos.f_82480_, pos.f_82481_));
        callback.accept(entity, at.x, at.y + VehicleConfig.getPassengerYOffset(entity.m_6095_()), at.z);
    }

    @Override
    public void m_19956_(Entity entity, Entity.MoveFunction callback) {
        int index = getSeatIndex(entity);
        if (index < 0) return;
        SeatInfo seat = computed().seats().get(index);
        passengerPos(entity, callback, seat.getPosition(), seat.getTransform());
        copyEntityData(entity);
    }

    @Override
    public void m_7340_(Entity entity) {
        copyEntityData(entity);
    }

    /** Seated bodies face the way the vehicle does. */
    public void copyEntityData(Entity entity) {
        if (entity instanceof LivingEntity living) living.f_20883_ = m_146908_();
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        return getDismountLocationForIndex(passenger, getSeatIndex(passenger));
    }

    public Vec3 getDismountLocationForIndex(LivingEntity passenger, int index) {
        return dismount(passenger);
    }

    /** Beside the vehicle, off its right-hand side. */
    public Vec3 dismount(LivingEntity passenger) {
        Vec3 side = new Vec3(-(m_6095_().getWidth() / 2.0 + 0.6), 0, 0).m_82524_((float) Math.toRadians(-m_146908_()));
        return m_20182_().m_82549_(side);
    }

    @OnlyIn(Dist.CLIENT)
    public Vec3 getCameraPosition(float partialTicks, Player player, boolean zoom, boolean isFirstPerson) {
        return null;
    }

    @OnlyIn(Dist.CLIENT)
    public Vec2 getCameraRotation(float partialTicks, Player player, boolean zoom, boolean isFirstPerson) {
        return null;
    }

    public int getSelectedWeapon(int seatIndex) {
        return 0;
    }

    public GunData getGunData(String name) {
        return null;
    }

    /** The seat's weapon of that number, by its name in the vehicle's data file. */
    public GunData getGunData(int seatIndex, int weapon) {
        if (seatIndex < 0 || seatIndex >= computed().seats().size()) return null;
        List<String> weapons = computed().seats().get(seatIndex).getWeapons();
        return weapon >= 0 && weapon < weapons.size() ? getGunData(weapons.get(weapon)) : null;
    }

    public void vehicleShoot(LivingEntity living, UUID uuid, Vec3 targetPos) {}
    public void vehicleShoot(LivingEntity living, String weaponName, Vec3 targetPos) {}
    public void vehicleShoot(LivingEntity living, String weaponName, UUID uuid, Vec3 targetPos) {}

    public int vehicleWeaponRpm(LivingEntity living) {
        return 0;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(HEALTH, computed().getMaxHealth());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", getHealth());
        tag.m_128405_("Energy", energy);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) f_19804_.m_135381_(HEALTH, tag.m_128457_("Health"));
        energy = tag.m_128451_("Energy");
    }
}
