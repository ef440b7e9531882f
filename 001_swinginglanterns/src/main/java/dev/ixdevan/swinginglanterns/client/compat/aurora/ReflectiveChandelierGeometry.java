package dev.ixdevan.swinginglanterns.client.compat.aurora;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ixdevan.swinginglanterns.SwingingLanterns;
import dev.ixdevan.swinginglanterns.client.util.ClientLanternRenderHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The one place that touches Aurora's Lanterns' chandelier internals, bound by name so the
 * mod compiles and loads without it. It reads the candles from the chandelier block entity,
 * collects the chandelier model's parts together with the matching candle models, and
 * submits them as one block model. Part lists are cached in a bounded map.
 */
public final class ReflectiveChandelierGeometry implements ChandelierGeometry {
    /**
     * Held as strings so nothing links against Aurora at compile time.
     */
    private static final String BAKED_MODEL_CLASS = "dev.lambdaurora.auroraslanterns.client.model.BakedChandelierModel";
    private static final String BLOCK_ENTITY_CLASS = "dev.lambdaurora.auroraslanterns.block.entity.ChandelierBlockEntity";
    /** How many wrapper layers are searched for Aurora's baked chandelier model. */
    private static final int MAX_MODEL_DEPTH = 5;
    /** Upper bound on cached parts lists. */
    private static final int MAX_PARTS_LISTS = 256;
    /** The first non-static {@link BlockStateModel} field of each model class, used to unwrap
     * models that wrap Aurora's chandelier model. */
    private static final ClassValue<Optional<Field>> WRAPPED_MODEL = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            // Searches the class first, then its superclasses, so a subclass field is found before
            // an inherited one.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())
                            && BlockStateModel.class.isAssignableFrom(field.getType())) {
                        // Opened so private wrapper fields can be read later.
                        field.setAccessible(true);
                        return Optional.of(field);
                    }
                }
            }
            return Optional.empty();
        }
    };

    private final Class<?> bakedModelClass;
    private final Field candleModelsField;
    private final Class<?> blockEntityClass;
    private final Method renderDataMethod;
    /** Part lists keyed by model, state, seed and candle set, LRU bounded. */
    private final Map<PartsKey, List<BlockStateModelPart>> partsLists = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<PartsKey, List<BlockStateModelPart>> eldest) {
            return size() > MAX_PARTS_LISTS;
        }
    };

    private ReflectiveChandelierGeometry(Class<?> bakedModelClass, Field candleModelsField,
                                         Class<?> blockEntityClass, Method renderDataMethod) {
        this.bakedModelClass = bakedModelClass;
        this.candleModelsField = candleModelsField;
        this.blockEntityClass = blockEntityClass;
        this.renderDataMethod = renderDataMethod;
    }

    /** @return the geometry, or {@code null} when Aurora's classes do not have the expected
     * shape (the chandeliers then stay as Aurora draws them, static). */
    public static ReflectiveChandelierGeometry tryCreate() {
        try {
            ClassLoader loader = ReflectiveChandelierGeometry.class.getClassLoader();
            // Loaded without initialization, so probing runs none of Aurora's static initializers.
            Class<?> bakedModel = Class.forName(BAKED_MODEL_CLASS, false, loader);
            // Must be declared on the baked model class itself; inherited fields are not found.
            Field candleModels = bakedModel.getDeclaredField("candles");
            Class<?> blockEntity = Class.forName(BLOCK_ENTITY_CLASS, false, loader);
            Method renderData = blockEntity.getMethod("getRenderData");
            // The types are checked before any baked model is collected, so a mismatch keeps
            // the chandeliers static rather than failing on the first collect.
            if (!BlockStateModel.class.isAssignableFrom(bakedModel)
                    || !Map.class.isAssignableFrom(candleModels.getType())
                    || !BlockEntity.class.isAssignableFrom(blockEntity)) {
                return staticChandeliers("its model, block entity or candle map is of another type");
            }
            // A getRenderData declared only on an interface does not report this block
            // entity's own candles.
            if (renderData.getDeclaringClass().isInterface()) {
                return staticChandeliers("its block entity inherits getRenderData rather than reporting its candles");
            }
            // Opened so the private candle map can be read.
            candleModels.setAccessible(true);
            renderData.setAccessible(true);
            return new ReflectiveChandelierGeometry(bakedModel, candleModels, blockEntity, renderData);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError mismatch) {
            return staticChandeliers(mismatch.toString());
        }
    }

    private static ReflectiveChandelierGeometry staticChandeliers(String reason) {
        SwingingLanterns.LOGGER.warn("Aurora's Lanterns chandeliers stay static: its chandelier model is not the expected shape ({})", reason);
        return null;
    }

    @Override
    public Object captureRenderData(BlockEntity blockEntity) {
        if (!blockEntityClass.isInstance(blockEntity)) return null;
        try {
            // An exception thrown inside getRenderData also arrives as a
            // ReflectiveOperationException. It is rethrown unchecked, and AuroraChandelierDraw
            // abandons the backend.
            return renderDataMethod.invoke(blockEntity);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("could not read the candles of Aurora's chandelier", failure);
        }
    }

    @Override
    public boolean submit(BlockStateModel model, MovingBlockRenderState moving, Object renderData,
                          int light, PoseStack matrices, SubmitNodeCollector commands) {
        BlockState state = moving.blockState;
        BlockPos pos = moving.blockPos;
        if (model == null || state == null || pos == null) return false;
        // Seeds the same way block models pick variants: randomSeedPos when set, else the block
        // position.
        long seed = state.getSeed(moving.randomSeedPos != null ? moving.randomSeedPos : pos);
        // Candle slots are part of the key, so a chandelier whose candles change gets a new parts
        // list.
        PartsKey key = new PartsKey(model, state, seed, candles(renderData));
        List<BlockStateModelPart> parts = partsLists.get(key);
        if (parts == null) {
            try {
                parts = collect(model, seed, key.candles());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("could not read Aurora's candle models", failure);
            }
            // Only a successful collect is cached; a throw leaves nothing behind.
            partsLists.put(key, parts);
        }
        // Material flag 1 marks a translucent model, which needs the translucent sheet.
        RenderType renderType = model.hasMaterialFlag(1)
                ? Sheets.translucentBlockItemSheet()
                : Sheets.cutoutBlockItemSheet();
        commands.submitBlockModel(matrices, renderType, parts,
                ClientLanternRenderHelper.blockTints(state, moving, pos), light, OverlayTexture.NO_OVERLAY, 0);
        return true;
    }

    @Override
    public void clearCaches() {
        partsLists.clear();
    }

    private static List<Object> candles(Object renderData) {
        // No render data means no candles, and the chandelier body is drawn alone.
        if (renderData == null) return List.of();
        // Arrays.asList wraps without copying. The clone keeps later writes to Aurora's array out
        // of a cached key.
        if (renderData instanceof Object[] slots) return Arrays.asList(slots.clone());
        // A new capture shape fails loudly rather than silently dressing no candles.
        throw new IllegalStateException("Aurora's chandelier render data is a "
                + renderData.getClass().getName() + ", not its candles");
    }

    /** Collects the chandelier's parts followed by the candle model of each holder.
     * Unknown layouts raise so the call site can revert to Aurora's draw instead of
     * submitting a partial fixture. */
    private List<BlockStateModelPart> collect(BlockStateModel model, long seed, List<Object> candles)
            throws IllegalAccessException {
        Object bakedModel = findBakedModel(model);
        if (bakedModel == null) {
            throw new IllegalStateException("chandelier model " + model.getClass().getName()
                    + " does not lead to Aurora's " + BAKED_MODEL_CLASS);
        }
        Map<?, ?> candleModels = (Map<?, ?>) candleModelsField.get(bakedModel);
        // One random is shared in order by the body and each candle, so the same seed and candles
        // always give the same parts.
        RandomSource random = RandomSource.create(seed);
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(random, parts);
        if (parts.isEmpty()) throw new IllegalStateException("the chandelier model has no parts");
        for (int slot = 0; slot < candles.size(); slot++) {
            // Aurora maps each candle value to an array indexed by holder slot. A value of another
            // type fails here with a ClassCastException, which also abandons the backend.
            BlockStateModel[] holderModels = (BlockStateModel[]) candleModels.get(candles.get(slot));
            // Empty slots, candles without a model, and slots beyond the array are skipped rather
            // than treated as errors.
            if (holderModels == null || slot >= holderModels.length || holderModels[slot] == null) continue;
            int before = parts.size();
            holderModels[slot].collectParts(random, parts);
            if (parts.size() == before) {
                throw new IllegalStateException("the candle model for holder " + slot + " has no parts");
            }
        }
        // Immutable, so a consumer cannot alter a cached list.
        return List.copyOf(parts);
    }

    private Object findBakedModel(BlockStateModel model) throws IllegalAccessException {
        Object current = model;
        // Capped at 5 layers, so a deep or looping wrapper chain ends with null instead of
        // spinning.
        for (int depth = 0; depth < MAX_MODEL_DEPTH && current != null; depth++) {
            if (bakedModelClass.isInstance(current)) return current;
            Optional<Field> wrapped = WRAPPED_MODEL.get(current.getClass());
            // A class with no BlockStateModel field ends the search.
            if (wrapped.isEmpty()) return null;
            current = wrapped.get().get(current);
        }
        return null;
    }

    /**
     * Record equality compares the candle lists element by element, so equal candles share a
     * cached parts list.
     */
    private record PartsKey(BlockStateModel model, BlockState state, long seed, List<Object> candles) {}
}
