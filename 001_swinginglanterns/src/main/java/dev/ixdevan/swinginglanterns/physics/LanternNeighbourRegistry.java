package dev.ixdevan.swinginglanterns.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registry of colliding lantern assemblies as capsule sets, indexed by the cell of their centroid in
 * an open-addressed cell grid. Capsule columns live in struct-of-arrays and entries are pooled, so the
 * registry allocates nothing once warmed up.
 *
 * <p>The registry is double-buffered: entries are staged into the building grid via
 * {@link #beginFrame} + {@link #open}/{@link #addCapsule}/{@link #close}, and queries read the
 * published grid with {@link #collectNear}.
 *
 * <p>Distance-culled: entries whose bounding sphere lies farther than the query reach (at most
 * {@value #MAX_INTERACTION_RADIUS} blocks) are rejected before any narrowphase test.
 */
public final class LanternNeighbourRegistry {

	/** Maximum player-interaction centre distance represented by a registry query. Per-pair searches
	 *  can use less, but never more. */
	public static final double MAX_INTERACTION_RADIUS = 4.0;

	/**
	 * Queries search at most one cell either side of the anchor's cell. An entry is found only
	 * when its centroid cell lies within that 3×3×3 block.
	 */
	private static final int CELL_SIZE = 8; //blocks
	/**
	 * Entry.add silently ignores capsules beyond this count.
	 */
	public static final int MAX_CAPSULES = 34; //capsule capacity of one entry
	/** Slack added to the query bounds in {@link #deepestContact}. */
	static final double REJECT_MARGIN = 1.0e-3;

	/** One colliding column's capsules + bounding sphere (the broadphase filter). */
	public static final class Entry {
		public long id;
		public int capsuleCount;
		public final double[] startX = new double[MAX_CAPSULES];
		public final double[] startY = new double[MAX_CAPSULES];
		public final double[] startZ = new double[MAX_CAPSULES];
		public final double[] endX = new double[MAX_CAPSULES];
		public final double[] endY = new double[MAX_CAPSULES];
		public final double[] endZ = new double[MAX_CAPSULES];
		public final double[] radius = new double[MAX_CAPSULES];
		public double centreX;
		public double centreY;
		public double centreZ;
		public double extent; //max over capsule endpoints of |endpoint − centre| + that capsule's radius

		/**
		 * The capsule arrays are not cleared. capsuleCount alone marks which slots are valid.
		 */
		void reset(long entryId) {
			this.id = entryId;
			this.capsuleCount = 0;
			this.centreX = this.centreY = this.centreZ = 0.0;
			this.extent = 0.0;
		}

		void add(double ax, double ay, double az, double bx, double by, double bz, double r) {
			if (this.capsuleCount >= MAX_CAPSULES) {
				return;
			}
			int i = this.capsuleCount++;
			this.startX[i] = ax;
			this.startY[i] = ay;
			this.startZ[i] = az;
			this.endX[i] = bx;
			this.endY[i] = by;
			this.endZ[i] = bz;
			this.radius[i] = r;
		}

		/** Derive the bounding sphere (centroid + max reach) once all capsules are added. */
		void finish() {
			// An empty entry keeps centre 0 and extent 0, and close never indexes it.
			if (this.capsuleCount == 0) {
				return;
			}
			double sx = 0.0;
			double sy = 0.0;
			double sz = 0.0;
			for (int i = 0; i < this.capsuleCount; i++) {
				sx += this.startX[i] + this.endX[i];
				sy += this.startY[i] + this.endY[i];
				sz += this.startZ[i] + this.endZ[i];
			}
			// The centroid is the mean of all capsule endpoints, not a volume-weighted centre. For
			// example, capsules (0,0,0)–(0,2,0) and (0,2,0)–(0,4,0) give a Y sum of 8 over 4
			// points, so centreY is 2.
			double points = this.capsuleCount * 2.0;
			this.centreX = sx / points;
			this.centreY = sy / points;
			this.centreZ = sz / points;
			double extent = 0.0;
			for (int i = 0; i < this.capsuleCount; i++) {
				// The farthest point of a segment from any point is one of its endpoints. So
				// endpoint distance plus radius bounds the whole capsule.
				extent = Math.max(extent, this.distanceTo(this.startX[i], this.startY[i], this.startZ[i]) + this.radius[i]);
				extent = Math.max(extent, this.distanceTo(this.endX[i], this.endY[i], this.endZ[i]) + this.radius[i]);
			}
			this.extent = extent;
		}

		private double distanceTo(double x, double y, double z) {
			double dx = x - this.centreX;
			double dy = y - this.centreY;
			double dz = z - this.centreZ;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}

	private CellGrid published = new CellGrid();
	private CellGrid building = new CellGrid();
	private List<Entry> readPool = new ArrayList<>();
	private List<Entry> writePool = new ArrayList<>();
	private int poolUsed;

	/** Swap the double buffer and recycle every pooled entry for reuse. */
	public void beginFrame() {
		// The grid built since the last call becomes readable, and the old readable grid is
		// emptied for building. Pools swap with the grids, so entries still visible to queries are
		// not overwritten. Only entries from two frames back are recycled.
		CellGrid swapGrids = this.published;
		this.published = this.building;
		this.building = swapGrids;
		this.building.clear();
		List<Entry> swapPools = this.readPool;
		this.readPool = this.writePool;
		this.writePool = swapPools;
		this.poolUsed = 0;
	}

	/** Open a collider entry for column {@code id} (returned for capsule staging). */
	public Entry open(long id) {
		Entry entry;
		// Pooled entries are reused first. An allocation happens only when this frame opens more
		// entries than any earlier frame did.
		if (this.poolUsed < this.writePool.size()) {
			entry = this.writePool.get(this.poolUsed);
		} else {
			entry = new Entry();
			this.writePool.add(entry);
		}
		this.poolUsed++;
		entry.reset(id);
		return entry;
	}

	public void addCapsule(Entry entry, double ax, double ay, double az, double bx, double by, double bz, double radius) {
		if (entry != null) {
			entry.add(ax, ay, az, bx, by, bz, radius);
		}
	}

	/** Seal the entry and index it by its centroid cell. Empty entries are dropped. */
	public void close(Entry entry) {
		// An entry that was opened but left empty stays in the pool and is never indexed.
		if (entry == null || entry.capsuleCount == 0) {
			return;
		}
		entry.finish();
		// Each entry is indexed under its centroid's cell only. Queries widen their search by the
		// largest published extent to find entries that overlap other cells.
		this.building.add(cellKey(entry.centreX, entry.centreY, entry.centreZ), entry);
	}

	/** Put into {@code out} (CLEARED first) the published entries other than {@code exclude} whose
	 *  bounding sphere comes within {@link #MAX_INTERACTION_RADIUS} of {@code ball}. */
	public void collectNear(double ballX, double ballY, double ballZ, long exclude, List<Entry> out) {
		collectNear(ballX, ballY, ballZ, MAX_INTERACTION_RADIUS, exclude, out);
	}

	/** Bounded query with the cell neighbourhood taken around the query point itself. */
	public void collectNear(double ballX, double ballY, double ballZ, double radius, long exclude, List<Entry> out) {
		collectNear(ballX, ballY, ballZ, radius, ballX, ballY, ballZ, exclude, out);
	}

	/** Collect neighbours within one requested interaction radius (capped at
	 *  {@link #MAX_INTERACTION_RADIUS}) of {@code point}, searching only the cells at most one step
	 *  from the cell of {@code anchor}. */
	public void collectNear(double pointX, double pointY, double pointZ, double interactionRadius,
			double anchorX, double anchorY, double anchorZ, long exclude, List<Entry> out) {
		// out is emptied even when the grid is empty or the stencil covers no cells.
		out.clear();
		// A negative or NaN radius falls back to the maximum. Larger requests are capped.
		double query = interactionRadius >= 0.0 ? Math.min(interactionRadius, MAX_INTERACTION_RADIUS) : MAX_INTERACTION_RADIUS;
		// A centroid farther than reach from the point cannot be in range. For example, query 4
		// with a largest extent of 3 gives reach 7.
		double reach = query + this.published.maxExtent();
		//the anchor can sit far from the interaction point, so its cell
		//stencil is also bounded by the interaction-envelope reach.
		int cx = Math.floorDiv((int) Math.floor(anchorX), CELL_SIZE);
		int cy = Math.floorDiv((int) Math.floor(anchorY), CELL_SIZE);
		int cz = Math.floorDiv((int) Math.floor(anchorZ), CELL_SIZE);
		// The cell range is the intersection of anchor cell ±1 and the cells spanned by point ±
		// reach. When the anchor is far from the point, min exceeds max and no cell is visited.
		int minX = Math.max(cx - 1, Math.floorDiv((int) Math.floor(pointX - reach), CELL_SIZE));
		int maxX = Math.min(cx + 1, Math.floorDiv((int) Math.floor(pointX + reach), CELL_SIZE));
		int minY = Math.max(cy - 1, Math.floorDiv((int) Math.floor(pointY - reach), CELL_SIZE));
		int maxY = Math.min(cy + 1, Math.floorDiv((int) Math.floor(pointY + reach), CELL_SIZE));
		int minZ = Math.max(cz - 1, Math.floorDiv((int) Math.floor(pointZ - reach), CELL_SIZE));
		int maxZ = Math.min(cz + 1, Math.floorDiv((int) Math.floor(pointZ + reach), CELL_SIZE));
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					// packCell here must match cellKey in close, or indexed entries are never
					// found.
					List<Entry> bucket = this.published.get(packCell(x, y, z));
					if (bucket == null) {
						continue;
					}
					for (int i = 0; i < bucket.size(); i++) {
						Entry entry = bucket.get(i);
						if (entry.id == exclude) {
							continue;
						}
						double dx = entry.centreX - pointX;
						double dy = entry.centreY - pointY;
						double dz = entry.centreZ - pointZ;
						double limit = entry.extent + query;
						// An entry qualifies when its centre lies within extent + query of the
						// point. For example, extent 1.5 with query 4 admits centres up to 5.5
						// away.
						if (dx * dx + dy * dy + dz * dz > limit * limit) {
							continue;
						}
						out.add(entry);
					}
				}
			}
		}
	}

	/**
	 * The DEEPEST contact between the capsule A→B of the given radius and every capsule of the
	 * collected neighbours. {@code contact} is used as scratch for each pair test; the deepest
	 * penetration, its normal and its segment parameter are written to {@code deepest}.
	 *
	 * @return {@code true} when any neighbour capsule interpenetrates
	 */
	public static boolean deepestContact(List<Entry> neighbours, double ax, double ay, double az, double bx, double by, double bz,
										 double radius, LanternCollisionMath.Contact contact, LanternCollisionMath.Contact deepest) {
		double cx = (ax + bx) * 0.5;
		double cy = (ay + by) * 0.5;
		double cz = (az + bz) * 0.5;
		// The query capsule's bounding sphere is its half-length plus radius plus margin, measured
		// around its midpoint.
		double halfLength = 0.5 * self_distance(ax, ay, az, bx, by, bz);
		double query = halfLength + radius + REJECT_MARGIN;
		double pad = radius + REJECT_MARGIN;
		double aabbMinX = Math.min(ax, bx) - pad;
		double aabbMaxX = Math.max(ax, bx) + pad;
		double aabbMinY = Math.min(ay, by) - pad;
		double aabbMaxY = Math.max(ay, by) + pad;
		double aabbMinZ = Math.min(az, bz) - pad;
		double aabbMaxZ = Math.max(az, bz) + pad;
		double bestPen = 0.0;
		double bestNx = 0.0;
		double bestNy = 0.0;
		double bestNz = 0.0;
		double bestT = 0.0;
		for (int i = 0; i < neighbours.size(); i++) {
			Entry neighbour = neighbours.get(i);
			double dx = neighbour.centreX - cx;
			double dy = neighbour.centreY - cy;
			double dz = neighbour.centreZ - cz;
			double distanceSq = dx * dx + dy * dy + dz * dz;
			double limit = query + neighbour.extent;
			//an infinite distance is not culled here
			if (distanceSq > limit * limit && distanceSq < Double.POSITIVE_INFINITY) {
				continue;
			}
			for (int capsuleIndex = 0; capsuleIndex < neighbour.capsuleCount; capsuleIndex++) {
				double other_radius = neighbour.radius[capsuleIndex];
				double otherStartX = neighbour.startX[capsuleIndex];
				double otherEndX = neighbour.endX[capsuleIndex];
				// Cheap per-axis box rejections run before the exact capsule test. Each axis loads
				// its own coordinates only after the previous axis passes.
				if (Math.min(otherStartX, otherEndX) - other_radius > aabbMaxX
						|| aabbMinX > Math.max(otherStartX, otherEndX) + other_radius) {
					continue;
				}
				double otherStartY = neighbour.startY[capsuleIndex];
				double otherEndY = neighbour.endY[capsuleIndex];
				if (Math.min(otherStartY, otherEndY) - other_radius > aabbMaxY
						|| aabbMinY > Math.max(otherStartY, otherEndY) + other_radius) {
					continue;
				}
				double otherStartZ = neighbour.startZ[capsuleIndex];
				double otherEndZ = neighbour.endZ[capsuleIndex];
				if (Math.min(otherStartZ, otherEndZ) - other_radius > aabbMaxZ
						|| aabbMinZ > Math.max(otherStartZ, otherEndZ) + other_radius) {
					continue;
				}
				boolean hit = LanternCollisionMath.capsuleCapsule(
						ax, ay, az, bx, by, bz, radius,
						otherStartX,
						otherStartY,
						otherStartZ,
						otherEndX,
						otherEndY,
						otherEndZ,
						other_radius,
						contact);
				// Only a strictly deeper hit replaces the best, so the first of equal depths wins.
				// Because bestPen starts at 0, zero-depth hits are never recorded.
				if (hit && !(contact.penetration <= bestPen)) {
					bestPen = contact.penetration;
					bestNx = contact.normalX;
					bestNy = contact.normalY;
					bestNz = contact.normalZ;
					bestT = contact.firstT;
				}
			}
		}
		// With no hit, deepest reports zero penetration, a zero normal and t = 0.
		deepest.clear();
		deepest.penetration = bestPen;
		deepest.normalX = bestNx;
		deepest.normalY = bestNy;
		deepest.normalZ = bestNz;
		deepest.firstT = bestT;
		return bestPen > 0.0;
	}

	private static double self_distance(double ax, double ay, double az, double bx, double by, double bz) {
		double dx = bx - ax;
		double dy = by - ay;
		double dz = bz - az;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public boolean isEmpty() {
		return this.published.isEmpty();
	}

	/** Drop published, building and pooled entries. */
	public void clear() {
		this.published.clear();
		this.building.clear();
		this.readPool.clear();
		this.writePool.clear();
		this.poolUsed = 0;
	}

	private static long cellKey(double x, double y, double z) {
		return packCell(Math.floorDiv((int) Math.floor(x), CELL_SIZE),
				Math.floorDiv((int) Math.floor(y), CELL_SIZE),
				Math.floorDiv((int) Math.floor(z), CELL_SIZE));
	}

	private static long packCell(int x, int y, int z) {
		// Each axis keeps its low 21 bits, so cell coordinates wrap every 2^21 cells. For example,
		// x = -1 packs as 0x1FFFFF.
		return ((long) (x & 0x1F_FFFF) << 42) | ((long) (y & 0x1F_FFFF) << 21) | (z & 0x1F_FFFFL);
	}

	/**
	 * Open-addressed long→list map: linear probing with NO deletion (the grid is only ever cleared
	 * whole), load factor capped at 0.5. Bucket {@link List}s are reused across clears.
	 */
	private static final class CellGrid {
		/**
		 * The table length must stay a power of two, because slots are chosen with a bit mask.
		 */
		private long[] keys = new long[64];
		private boolean[] used = new boolean[64];
		private List<Entry>[] lists = newLists(64);
		private int size;
		private double maxExtent;

		boolean isEmpty() {
			return this.size == 0;
		}

		double maxExtent() {
			return this.maxExtent;
		}

		/**
		 * Only the used flags are reset. Keys and bucket lists stay and are overwritten or emptied
		 * when add reclaims a slot. maxExtent is reset even when the grid is already empty.
		 */
		void clear() {
			if (this.size > 0) {
				Arrays.fill(this.used, false);
				this.size = 0;
			}
			this.maxExtent = 0.0;
		}

		List<Entry> get(long key) {
			int mask = this.keys.length - 1;
			int i = slot(key, mask);
			// Probing always ends, because a load factor of at most 0.5 guarantees a free slot.
			while (this.used[i]) {
				if (this.keys[i] == key) {
					return this.lists[i];
				}
				i = (i + 1) & mask;
			}
			return null;
		}

		void add(long key, Entry entry) {
			if (entry.extent > this.maxExtent) {
				this.maxExtent = entry.extent;
			}
			// Growing before the insert keeps size × 2 ≤ length; for example, 64 slots hold at
			// most 32 cells.
			if ((this.size + 1) * 2 > this.keys.length) {
				this.grow();
			}
			int mask = this.keys.length - 1;
			int i = slot(key, mask);
			while (this.used[i]) {
				if (this.keys[i] == key) {
					this.lists[i].add(entry);
					return;
				}
				i = (i + 1) & mask;
			}
			this.used[i] = true;
			this.keys[i] = key;
			this.size++;
			List<Entry> list = this.lists[i];
			if (list == null) {
				list = new ArrayList<>();
				this.lists[i] = list;
			} else {
				// A list left in this slot from an earlier frame is emptied before reuse.
				list.clear();
			}
			list.add(entry);
		}

		private void grow() {
			long[] oldKeys = this.keys;
			boolean[] oldUsed = this.used;
			List<Entry>[] oldLists = this.lists;
			int capacity = oldKeys.length * 2;
			this.keys = new long[capacity];
			this.used = new boolean[capacity];
			this.lists = newLists(capacity);
			int mask = capacity - 1;
			for (int j = 0; j < oldKeys.length; j++) {
				if (!oldUsed[j]) {
					continue;
				}
				// Old keys are distinct, so reinsertion needs no key comparison, only a free slot.
				// Lists in unused old slots are discarded.
				int i = slot(oldKeys[j], mask);
				while (this.used[i]) {
					i = (i + 1) & mask;
				}
				this.used[i] = true;
				this.keys[i] = oldKeys[j];
				this.lists[i] = oldLists[j];
			}
		}

		private static int slot(long key, int mask) {
			// The high bits of the product are folded down, because the mask keeps only the low
			// bits.
			long h = key * (-7046029254386353131L);
			h ^= h >>> 32;
			return (int) h & mask;
		}

		@SuppressWarnings("unchecked")
		private static List<Entry>[] newLists(int capacity) {
			return new List[capacity];
		}
	}
}
