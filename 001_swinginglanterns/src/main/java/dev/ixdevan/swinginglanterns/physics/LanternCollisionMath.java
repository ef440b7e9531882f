/*
 * Answers stateless geometric questions about a capsule (a segment with a radius) tested against
 * an axis-aligned box, another capsule, or a ray. The two overlap queries clear a Contact owned by
 * the caller and then fill it. They return true only when penetration is positive. Rejected input
 * returns false and leaves the contact zeroed. rayCapsule instead allocates a two-element array,
 * or returns null when there is no hit. The shared helpers dot, clamp and finite3 keep every query
 * free of stored state.
 */
package dev.ixdevan.swinginglanterns.physics;

/** Pure geometric queries used by capsule-vs-world collision. */
public final class LanternCollisionMath {
    /**
     * Squared lengths or distances at or below this value are treated as degenerate, for example a
     * zero-length segment or coincident closest points.
     */
    private static final double EPSILON = 1.0e-9;
    /**
     * Each ternary step keeps two thirds of the interval, so 18 steps shrink it to (2/3)^18, about
     * 6.8e-4 of the segment's parameter range.
     */
    private static final int CONVEX_SEARCH_STEPS = 18;

    private LanternCollisionMath() {}

    /**
     * Mutable contact filled by the capsule queries. The normal points from the obstacle
     * toward the first capsule. {@link #firstT} is the closest-point parameter on the first
     * capsule's segment; {@link #secondT} is the one on the second capsule's segment for
     * capsule-vs-capsule queries.
     */
    public static final class Contact {
        /**
         * This is a unit vector from the obstacle toward the first capsule, and it stays zero when
         * there is no contact.
         */
        public double normalX;
        public double normalY;
        public double normalZ;
        public double penetration;
        /**
         * For the box query this is the closest point on the box. For the capsule query it is the
         * midpoint between the two closest points.
         */
        public double pointX;
        public double pointY;
        public double pointZ;
        public double firstT;
        public double secondT;

        /**
         * Zeroing every field matters because setInsideBoxNormal and the early-return paths depend
         * on unset components being zero.
         */
        public void clear() {
            normalX = 0.0;
            normalY = 0.0;
            normalZ = 0.0;
            penetration = 0.0;
            pointX = 0.0;
            pointY = 0.0;
            pointZ = 0.0;
            firstT = 0.0;
            secondT = 0.0;
        }
    }

    /** Capsule-vs-AABB query; the closest segment point is found by a ternary search. */
    public static boolean capsuleAabb(double ax, double ay, double az,
                                      double bx, double by, double bz,
                                      double radius,
                                      double minX, double minY, double minZ,
                                      double maxX, double maxY, double maxZ,
                                      Contact out) {
        // A null contact is a caller error and throws, unlike invalid geometry, which returns
        // false.
        if (out == null) throw new IllegalArgumentException("out must not be null");
        // The contact is cleared before validation, so a rejected call leaves zeros rather than
        // values from an earlier contact.
        out.clear();
        // Any NaN or infinite coordinate, a negative radius, or an inverted box with min greater
        // than max rejects the query.
        if (!finite3(ax, ay, az) || !finite3(bx, by, bz) || !Double.isFinite(radius)
            || !finite3(minX, minY, minZ) || !finite3(maxX, maxY, maxZ)
            || radius < 0.0 || minX > maxX || minY > maxY || minZ > maxZ) return false;

        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double lo = 0.0;
        double hi = 1.0;
        // The squared distance from a point moving along the segment to a convex box is convex in
        // t, so the farther of the two third-points can be discarded. For example, the first pass
        // compares t=1/3 and t=2/3; if d1 <= d2 the range becomes [0, 2/3].
        for (int i = 0; i < CONVEX_SEARCH_STEPS; i++) {
            double m1 = (2.0 * lo + hi) / 3.0;
            double m2 = (lo + 2.0 * hi) / 3.0;
            double d1 = pointAabbDistanceSq(ax + dx * m1, ay + dy * m1, az + dz * m1,
                minX, minY, minZ, maxX, maxY, maxZ);
            double d2 = pointAabbDistanceSq(ax + dx * m2, ay + dy * m2, az + dz * m2,
                minX, minY, minZ, maxX, maxY, maxZ);
            if (d1 <= d2) hi = m2;
            else lo = m1;
        }
        // The midpoint of the final narrow interval is taken as the closest segment parameter.
        double t = (lo + hi) * 0.5;
        double px = ax + dx * t;
        double py = ay + dy * t;
        double pz = az + dz * t;
        // Clamping each axis gives q, the point of the box closest to p. When p is inside the box,
        // q equals p.
        double qx = clamp(px, minX, maxX);
        double qy = clamp(py, minY, maxY);
        double qz = clamp(pz, minZ, maxZ);
        double nx = px - qx;
        double ny = py - qy;
        double nz = pz - qz;
        double distanceSq = nx * nx + ny * ny + nz * nz;
        double radiusSq = radius * radius;
        // The test is strict, so a capsule exactly touching the box (distance equal to radius)
        // does not count as contact.
        if (distanceSq >= radiusSq) return false;

        double distance = Math.sqrt(distanceSq);
        // With p outside the box, the normal is p minus q normalized and the depth is radius minus
        // distance. For example, radius 0.3 and distance 0.1 give penetration 0.2.
        if (distance > EPSILON) {
            double inverse = 1.0 / distance;
            out.normalX = nx * inverse;
            out.normalY = ny * inverse;
            out.normalZ = nz * inverse;
            out.penetration = radius - distance;
        } else {
            setInsideBoxNormal(px, py, pz, radius, minX, minY, minZ, maxX, maxY, maxZ, out);
        }
        out.pointX = qx;
        out.pointY = qy;
        out.pointZ = qz;
        out.firstT = t;
        return out.penetration > 0.0;
    }

    /** Closest-point query between two capsules. */
    public static boolean capsuleCapsule(double p1x, double p1y, double p1z,
                                         double q1x, double q1y, double q1z,
                                         double firstRadius,
                                         double p2x, double p2y, double p2z,
                                         double q2x, double q2y, double q2z,
                                         double secondRadius,
                                         Contact out) {
        if (out == null) throw new IllegalArgumentException("out must not be null");
        out.clear();
        if (!finite3(p1x, p1y, p1z) || !finite3(q1x, q1y, q1z) || !Double.isFinite(firstRadius)
            || !finite3(p2x, p2y, p2z) || !finite3(q2x, q2y, q2z) || !Double.isFinite(secondRadius)
            || firstRadius < 0.0 || secondRadius < 0.0) return false;

        // d1 and d2 are the segment directions, and r runs from the second segment's start to the
        // first's.
        double d1x = q1x - p1x;
        double d1y = q1y - p1y;
        double d1z = q1z - p1z;
        double d2x = q2x - p2x;
        double d2y = q2y - p2y;
        double d2z = q2z - p2z;
        double rx = p1x - p2x;
        double ry = p1y - p2y;
        double rz = p1z - p2z;

        // a and e are the squared segment lengths. Near-zero values mark a segment that has
        // collapsed to a point.
        double a = dot(d1x, d1y, d1z, d1x, d1y, d1z);
        double e = dot(d2x, d2y, d2z, d2x, d2y, d2z);
        double f = dot(d2x, d2y, d2z, rx, ry, rz);
        double s;
        double t;
        // Both segments are points, so their starts are the closest points.
        if (a <= EPSILON && e <= EPSILON) {
            s = 0.0;
            t = 0.0;
        } else if (a <= EPSILON) {
            s = 0.0;
            t = clamp(f / e, 0.0, 1.0);
        } else {
            double c = dot(d1x, d1y, d1z, rx, ry, rz);
            // Only the second segment is a point, so p2 is projected onto the first segment, with
            // s = -c/a clamped.
            if (e <= EPSILON) {
                t = 0.0;
                s = clamp(-c / a, 0.0, 1.0);
            } else {
                // This is the general case: s is solved from the two-segment normal equations and
                // clamped. A near-zero denominator means the segments are parallel, and s is then
                // pinned at 0.
                double b = dot(d1x, d1y, d1z, d2x, d2y, d2z);
                double denominator = a * e - b * b;
                s = Math.abs(denominator) > EPSILON
                    ? clamp((b * f - c * e) / denominator, 0.0, 1.0)
                    : 0.0;
                // t follows from s. If t falls outside [0,1], it is clamped and s is recomputed
                // for that endpoint. For example, a raw t of -0.4 becomes t=0, and s is recomputed
                // as the projection of p2 onto the first segment.
                t = (b * s + f) / e;
                if (t < 0.0) {
                    t = 0.0;
                    s = clamp(-c / a, 0.0, 1.0);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = clamp((b - c) / a, 0.0, 1.0);
                }
            }
        }

        double cx1 = p1x + d1x * s;
        double cy1 = p1y + d1y * s;
        double cz1 = p1z + d1z * s;
        double cx2 = p2x + d2x * t;
        double cy2 = p2y + d2y * t;
        double cz2 = p2z + d2z * t;
        double nx = cx1 - cx2;
        double ny = cy1 - cy2;
        double nz = cz1 - cz2;
        double centerDistanceSq = nx * nx + ny * ny + nz * nz;
        double radiusSum = firstRadius + secondRadius;
        // Centre lines exactly radiusSum apart do not overlap, which matches the strict test in
        // capsuleAabb.
        if (centerDistanceSq >= radiusSum * radiusSum) return false;

        double distance = Math.sqrt(centerDistanceSq);
        if (distance > EPSILON) {
            double inverse = 1.0 / distance;
            out.normalX = nx * inverse;
            out.normalY = ny * inverse;
            out.normalZ = nz * inverse;
        } else {
            // Coincident centres: use a horizontal direction perpendicular to the first segment.
            double tangentX = Math.abs(d1x) + Math.abs(d1z) > EPSILON ? -d1z : 1.0;
            double tangentY = 0.0;
            double tangentZ = Math.abs(d1x) + Math.abs(d1z) > EPSILON ? d1x : 0.0;
            // The length is never zero. Either the first segment has horizontal extent, or the
            // fallback direction (1,0,0) is used, which covers a vertical or zero-length first
            // segment.
            double tangentLength = Math.sqrt(tangentX * tangentX
                + tangentY * tangentY + tangentZ * tangentZ);
            out.normalX = tangentX / tangentLength;
            out.normalY = tangentY;
            out.normalZ = tangentZ / tangentLength;
        }
        // For example, radii 0.2 and 0.3 with closest points 0.4 apart give penetration 0.1.
        out.penetration = radiusSum - distance;
        out.pointX = (cx1 + cx2) * 0.5;
        out.pointY = (cy1 + cy2) * 0.5;
        out.pointZ = (cz1 + cz2) * 0.5;
        out.firstT = s;
        out.secondT = t;
        return out.penetration > 0.0;
    }

    /**
     * Each axis contributes its gap outside the slab and zero inside it, so any point inside the
     * box yields 0.
     */
    public static double pointAabbDistanceSq(double x, double y, double z,
                                             double minX, double minY, double minZ,
                                             double maxX, double maxY, double maxZ) {
        double dx = x < minX ? minX - x : Math.max(0.0, x - maxX);
        double dy = y < minY ? minY - y : Math.max(0.0, y - maxY);
        double dz = z < minZ ? minZ - z : Math.max(0.0, z - maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Picks the box face nearest the point. The normal becomes that face's outward axis and the
     * penetration becomes radius plus the depth to that face. Ties keep the earlier face because
     * the comparisons are strict. For example, in a unit box the point (0.5, 0.9, 0.5) is 0.1 from
     * the top face, so the normal is +Y and the penetration is radius + 0.1.
     */
    private static void setInsideBoxNormal(double x, double y, double z, double radius,
                                           double minX, double minY, double minZ,
                                           double maxX, double maxY, double maxZ,
                                           Contact out) {
        // The -X face is the first candidate. Only normalX is set here because clear() has already
        // zeroed normalY and normalZ.
        double distance = x - minX;
        out.normalX = -1.0;
        out.penetration = radius + distance;
        if (maxX - x < distance) {
            distance = maxX - x;
            out.normalX = 1.0;
            out.normalY = 0.0;
            out.normalZ = 0.0;
            out.penetration = radius + distance;
        }
        if (y - minY < distance) {
            distance = y - minY;
            out.normalX = 0.0;
            out.normalY = -1.0;
            out.normalZ = 0.0;
            out.penetration = radius + distance;
        }
        if (maxY - y < distance) {
            distance = maxY - y;
            out.normalX = 0.0;
            out.normalY = 1.0;
            out.normalZ = 0.0;
            out.penetration = radius + distance;
        }
        if (z - minZ < distance) {
            distance = z - minZ;
            out.normalX = 0.0;
            out.normalY = 0.0;
            out.normalZ = -1.0;
            out.penetration = radius + distance;
        }
        // The last face needs no update to distance because nothing is compared after it.
        if (maxZ - z < distance) {
            out.normalX = 0.0;
            out.normalY = 0.0;
            out.normalZ = 1.0;
            out.penetration = radius + maxZ - z;
        }
    }

    /**
     * Closest ray-vs-capsule query. The direction need not be normalized; the ray parameter
     * is measured in multiples of the direction. The returned pair is exactly
     * {@code [rayT, segmentT]}; null means no contact.
     */
    public static double[] rayCapsule(double originX, double originY, double originZ,
                                      double directionX, double directionY, double directionZ,
                                      double maxDistance,
                                      double ax, double ay, double az,
                                      double bx, double by, double bz,
                                      double radius) {
        // Using !(radius > 0.0) rejects NaN as well as zero or negative radii.
        if (!finite3(originX, originY, originZ) || !finite3(directionX, directionY, directionZ)
            || !finite3(ax, ay, az) || !finite3(bx, by, bz) || !Double.isFinite(maxDistance)
            || maxDistance <= 0.0 || !(radius > 0.0)) return null;

        double abX = bx - ax;
        double abY = by - ay;
        double abZ = bz - az;
        double aoX = ax - originX;
        double aoY = ay - originY;
        double aoZ = az - originZ;
        // dd is the squared ray direction length. A zero direction has no ray, so the method
        // returns null.
        double dd = dot(directionX, directionY, directionZ,
            directionX, directionY, directionZ);
        if (!(dd > 0.0)) return null;
        double abAb = dot(abX, abY, abZ, abX, abY, abZ);
        double dAb = dot(directionX, directionY, directionZ, abX, abY, abZ);
        double dAo = dot(directionX, directionY, directionZ, aoX, aoY, aoZ);
        double abAo = dot(abX, abY, abZ, aoX, aoY, aoZ);
        // This is the closest-point system for the two infinite lines. Near-parallel lines or a
        // zero-length segment fall back to segment start a, and the ray parameter becomes a's
        // projection onto the ray.
        double denominator = dd * abAb - dAb * dAb;
        double rayT;
        double segmentT;
        if (Math.abs(denominator) < 1.0e-12 || abAb < 1.0e-12) {
            segmentT = 0.0;
            rayT = dAo / dd;
        } else {
            rayT = (dAo * abAb - abAo * dAb) / denominator;
            segmentT = (dAo * dAb - dd * abAo) / denominator;
        }
        // After clamping segmentT, rayT is recomputed as the projection of that segment point onto
        // the ray and limited to [0, maxDistance]. maxDistance is measured in direction lengths,
        // so a direction of length 2 with maxDistance 3 reaches 6 units.
        segmentT = clamp(segmentT, 0.0, 1.0);
        double cx = ax + abX * segmentT;
        double cy = ay + abY * segmentT;
        double cz = az + abZ * segmentT;
        rayT = dot(directionX, directionY, directionZ,
            cx - originX, cy - originY, cz - originZ) / dd;
        rayT = clamp(rayT, 0.0, maxDistance);
        double px = originX + directionX * rayT;
        double py = originY + directionY * rayT;
        double pz = originZ + directionZ * rayT;
        // The segment point is then re-projected from the tested ray point.
        if (abAb >= 1.0e-12) {
            // This gives the segment point closest to the clamped ray point. It is skipped for a
            // zero-length segment, where segmentT stays 0.
            segmentT = clamp(dot(abX, abY, abZ, px - ax, py - ay, pz - az) / abAb, 0.0, 1.0);
            cx = ax + abX * segmentT;
            cy = ay + abY * segmentT;
            cz = az + abZ * segmentT;
        }
        double nx = px - cx;
        double ny = py - cy;
        double nz = pz - cz;
        // The hit test is inclusive, unlike the overlap queries. The returned rayT marks the
        // closest approach, not where the ray enters the capsule surface.
        if (nx * nx + ny * ny + nz * nz > radius * radius) return null;
        return new double[] { rayT, segmentT };
    }

    private static double dot(double ax, double ay, double az,
                              double bx, double by, double bz) {
        return ax * bx + ay * by + az * bz;
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    private static boolean finite3(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
