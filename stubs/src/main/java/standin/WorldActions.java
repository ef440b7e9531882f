// The stand-in game's player actions in the world: walks, hits, projectiles, explosions, other players, weather and time.
package standin;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class WorldActions {
    /** Speed of a thrown snowball, in blocks per tick. */
    private static final float SNOWBALL_SPEED = 1.5F;
    /** How far the other player of {@code remote_swing} looks for a lantern to face. */
    private static final int REMOTE_LOOK_RADIUS = 6;
    private static final int DAY_TICKS = 24000;

    /** The ongoing {@code walk}: the player walking, where to, and the ticks left to get there. */
    private static LocalPlayer walker;
    private static Vec3 walkTarget;
    private static int walkTicksLeft;

    private WorldActions() {}

    /** Runs the action if it is one of these; false when it is not. */
    static boolean run(Game game, List<String> words) {
        switch (words.get(0)) {
            case "walk" -> walk(game, words);
            case "attack" -> attack(game, words);
            case "snowball" -> snowball(game, words);
            case "explode" -> explode(game, words);
            case "remote_swing" -> remoteSwing(game, words);
            case "block_event" -> blockEvent(game, words);
            case "weather" -> weather(game, words);
            case "time" -> time(game, words);
            case "particles" -> particles(game);
            case "terrain" -> {
                requireJoined(game);
                game.frames().printTerrain(game.client(), blockPos(words, 1, "terrain X Y Z"), game.host() instanceof FabricHost);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** {@code walk X Y Z TICKS}: the local player walks straight toward X Y Z over the next TICKS ticks. */
    private static void walk(Game game, List<String> words) {
        requireJoined(game);
        if (words.size() < 5 || Integer.parseInt(words.get(4)) < 1) throw new IllegalArgumentException("walk X Y Z TICKS");
        walker = Minecraft.getInstance().player;
        walkTarget = new Vec3(num(words.get(1)), num(words.get(2)), num(words.get(3)));
        walkTicksLeft = Integer.parseInt(words.get(4));
        Log.line(String.format(Locale.ROOT, "player walks from %s toward %s over %d ticks", vec(walker.position()), vec(walkTarget), walkTicksLeft));
    }

    /**
     * Before the levels tick, during a walk: the server copy of the player takes the position the
     * client sent at the end of its last tick, and the player's movement for this tick is set to
     * the next step, which its own tick then moves it by.
     */
    static void tick(Game game) {
        if (walker == null) return;
        if (walker != Minecraft.getInstance().player) {
            walker = null;
            return;
        }
        ServerPlayer copy = game.serverPlayer();
        copy.setOldPos();
        copy.setPos(walker.getX(), walker.getY(), walker.getZ());
        if (walkTicksLeft == 0) {
            walker.setDeltaMovement(Vec3.ZERO);
            Log.line("player walked to " + vec(walker.position()) + (walker.horizontalCollision ? ", stopped by a block" : ""));
            walker = null;
            return;
        }
        walker.setDeltaMovement(walkTarget.subtract(walker.position()).scale(1.0 / walkTicksLeft--));
    }

    /** {@code attack X Y Z [knockback=N]}: the local player looks at the block and presses attack. */
    private static void attack(Game game, List<String> words) {
        requireJoined(game);
        BlockPos pos = blockPos(words, 1, "attack X Y Z [knockback=N]");
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        int knockback = 0;
        for (String word : words.subList(4, words.size())) {
            if (word.startsWith("knockback=")) knockback = Integer.parseInt(word.substring("knockback=".length()));
        }
        ItemStack held = ItemStack.EMPTY;
        if (knockback > 0) {
            held = new ItemStack(Items.STICK);
            held.enchant(Holder.Reference.createStandAlone(Enchantments.KNOCKBACK, new Enchantment(2)), knockback);
        }
        player.setMainHandItem(held);
        lookAt(player, aimPoint(game.client(), pos));
        // The game picks the crosshair target each frame, along the outline shapes within reach.
        mc.hitResult = player.pick(player.blockInteractionRange(), 0.0F, false);
        boolean targeted = mc.startAttack();
        Log.line(String.format(Locale.ROOT, "player attacks %s (yaw %.1f, pitch %.1f, knockback %d): %s", describe(pos),
                player.getYRot(), player.getXRot(), knockback, targetText(game.client(), mc.hitResult, targeted)));
    }

    /** {@code snowball FX FY FZ TX TY TZ}: a snowball thrown from F toward T; the levels tick it in flight. */
    private static void snowball(Game game, List<String> words) {
        requireJoined(game);
        if (words.size() < 7) throw new IllegalArgumentException("snowball FX FY FZ TX TY TZ");
        Vec3 from = new Vec3(num(words.get(1)), num(words.get(2)), num(words.get(3)));
        Vec3 to = new Vec3(num(words.get(4)), num(words.get(5)), num(words.get(6)));
        Vec3 dir = to.subtract(from);
        // The server spawns the snowball; the client gets its copy, with the same id, from the spawn packet.
        Snowball thrown = new Snowball(game.server());
        thrown.setOwner(game.serverPlayer());
        thrown.setPos(from.x, from.y, from.z);
        thrown.shoot(dir.x, dir.y, dir.z, SNOWBALL_SPEED, 0.0F);
        game.server().addEntity(thrown);
        Snowball copy = new Snowball(game.client());
        copy.setId(thrown.getId());
        copy.setOwner(Minecraft.getInstance().player);
        copy.setPos(from.x, from.y, from.z);
        copy.setDeltaMovement(thrown.getDeltaMovement());
        copy.setYRot(thrown.getYRot());
        copy.setXRot(thrown.getXRot());
        game.client().addEntity(copy);
        Log.line(String.format(Locale.ROOT, "snowball %d thrown from %s toward %s at %.1f blocks per tick",
                thrown.getId(), vec(from), vec(to), SNOWBALL_SPEED));
    }

    /** {@code explode X Y Z RADIUS}: the server's explosion packet reaches the client. */
    private static void explode(Game game, List<String> words) {
        requireJoined(game);
        if (words.size() < 5) throw new IllegalArgumentException("explode X Y Z RADIUS");
        Vec3 center = new Vec3(num(words.get(1)), num(words.get(2)), num(words.get(3)));
        float radius = (float) num(words.get(4));
        Minecraft.getInstance().getConnection().handleExplosion(new ClientboundExplodePacket(center, radius));
        Log.line(String.format(Locale.ROOT, "explosion of radius %.1f at %s reached the client", radius, vec(center)));
    }

    /** {@code remote_swing X Y Z}: another player standing at X Y Z, facing the nearest lantern, swings the main hand. */
    private static void remoteSwing(Game game, List<String> words) {
        requireJoined(game);
        if (words.size() < 4) throw new IllegalArgumentException("remote_swing X Y Z");
        ClientLevel level = game.client();
        RemotePlayer other = null;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof RemotePlayer remote) other = remote;
        }
        if (other == null) {
            other = new RemotePlayer(level, "Other");
            level.addEntity(other);
        }
        other.setPos(num(words.get(1)), num(words.get(2)), num(words.get(3)));
        BlockPos target = nearestLantern(level, other.blockPosition());
        if (target != null) lookAt(other, aimPoint(level, target));
        Minecraft.getInstance().getConnection().handleAnimate(new ClientboundAnimatePacket(other.getId(), ClientboundAnimatePacket.SWING_MAIN_HAND));
        Log.line(String.format(Locale.ROOT, "player Other (entity %d) at %s swings, facing %s", other.getId(), vec(other.position()),
                target == null ? "no lantern" : describe(target)));
    }

    /** {@code block_event X Y Z TYPE DATA}: the server sends a block event for the block there. */
    private static void blockEvent(Game game, List<String> words) {
        requireJoined(game);
        if (words.size() < 6) throw new IllegalArgumentException("block_event X Y Z TYPE DATA");
        BlockPos pos = blockPos(words, 1, "block_event X Y Z TYPE DATA");
        Block block = game.server().getBlockState(pos).getBlock();
        int type = Integer.parseInt(words.get(4));
        int data = Integer.parseInt(words.get(5));
        Minecraft.getInstance().getConnection().handleBlockEvent(new ClientboundBlockEventPacket(pos, block, type, data));
        Log.line("block event " + type + " " + data + " for " + BuiltInRegistries.BLOCK.getKey(block) + " at " + describe(pos) + " reached the client");
    }

    /** {@code weather clear|rain|thunder} on both levels. */
    private static void weather(Game game, List<String> words) {
        if (words.size() < 2) throw new IllegalArgumentException("weather clear|rain|thunder");
        float rain;
        float thunder;
        switch (words.get(1)) {
            case "clear" -> { rain = 0.0F; thunder = 0.0F; }
            case "rain" -> { rain = 1.0F; thunder = 0.0F; }
            case "thunder" -> { rain = 1.0F; thunder = 1.0F; }
            default -> throw new IllegalArgumentException("weather clear|rain|thunder");
        }
        for (Level level : levels(game)) {
            level.setRainLevel(rain);
            level.setThunderLevel(thunder);
        }
        Log.line("weather " + words.get(1) + " (rain " + rain + ", thunder " + thunder + ")");
    }

    /**
     * {@code time T}: the world runs on to time of day T on both levels. The game clock goes forward
     * with it, as both clocks advance together here.
     */
    private static void time(Game game, List<String> words) {
        if (words.size() < 2) throw new IllegalArgumentException("time T");
        long timeOfDay = Math.floorMod(Long.parseLong(words.get(1)), DAY_TICKS);
        long skipped = -1;
        for (Level level : levels(game)) {
            long skip = Math.floorMod(timeOfDay - level.getDayTime(), DAY_TICKS);
            level.setDayTime(level.getDayTime() + skip);
            level.setGameTime(level.getGameTime() + skip);
            skipped = Math.max(skipped, skip);
        }
        Log.line("time of day " + timeOfDay + " (" + skipped + " ticks on, game time " + game.server().getGameTime() + ")");
    }

    private static List<Level> levels(Game game) {
        return game.joined() ? List.of(game.server(), game.client()) : List.of(game.server());
    }

    /** The middle of the block's outline shape, or of the block when it has none. */
    private static Vec3 aimPoint(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        var shape = state.getShape(level, pos);
        if (shape.isEmpty()) return Vec3.atCenterOf(pos);
        return shape.bounds().getCenter().add(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Turns the player's head so the eye looks at the point. */
    private static void lookAt(Player player, Vec3 point) {
        Vec3 eye = player.getEyePosition();
        double dx = point.x - eye.x, dy = point.y - eye.y, dz = point.z - eye.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) Math.toDegrees(Math.atan2(-dy, horizontal)));
    }

    /** The hanging-lantern-like block nearest to the position: a block registered as a lantern or named so. */
    private static BlockPos nearestLantern(Level level, BlockPos around) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        int r = REMOTE_LOOK_RADIUS;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = around.offset(dx, dy, dz);
                    Identifier id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
                    if (id == null || !id.getPath().contains("lantern")) continue;
                    double distance = pos.distSqr(around);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    private static String targetText(ClientLevel level, HitResult hit, boolean targeted) {
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() == HitResult.Type.MISS) return "nothing in reach";
        BlockPos pos = blockHit.getBlockPos();
        return "crosshair on " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()) + " at " + describe(pos)
                + (targeted ? "" : " (attack refused)");
    }

    /** {@code particles}: the particles the client level added since the last {@code particles}, where each is. */
    private static void particles(Game game) {
        requireJoined(game);
        List<LevelRenderer.Particle> added = Minecraft.getInstance().levelRenderer.takeParticles();
        Log.line(added.size() + " particles added");
        for (LevelRenderer.Particle p : added) {
            Log.line(String.format(Locale.ROOT, "  %s at (%.3f, %.3f, %.3f)", p.options(), p.x(), p.y(), p.z()));
        }
    }

    private static void requireJoined(Game game) {
        if (!game.joined()) throw new IllegalArgumentException("not joined");
    }

    private static BlockPos blockPos(List<String> words, int from, String usage) {
        if (words.size() < from + 3) throw new IllegalArgumentException(usage);
        return new BlockPos(Integer.parseInt(words.get(from)), Integer.parseInt(words.get(from + 1)), Integer.parseInt(words.get(from + 2)));
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private static String describe(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String vec(Vec3 v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }
}
