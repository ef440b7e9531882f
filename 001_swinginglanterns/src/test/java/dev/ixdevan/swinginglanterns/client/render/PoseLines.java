package dev.ixdevan.swinginglanterns.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the stand-in game's {@code poses} lines: per block entity, the pose of the drawn lantern body. */
public final class PoseLines {
    private static final Pattern SUBMISSION = Pattern.compile(
            "^  \\S+ .*?(\\S+) pos=\\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\) rot=\\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)$");

    private PoseLines() {
    }

    /**
     * One map per {@code poses} action, in order: block entity "X Y Z" to {x, y, z, rotX, rotY, rotZ}
     * of its last submission whose model names a lantern.
     */
    public static List<Map<String, double[]>> read(List<String> out) {
        List<Map<String, double[]>> all = new ArrayList<>();
        Map<String, double[]> current = null;
        String at = null;
        for (String line : out) {
            if (line.equals("> poses")) {
                current = new LinkedHashMap<>();
                all.add(current);
            } else if (line.startsWith(">")) {
                current = null;
            } else if (current != null && line.startsWith("at ")) {
                at = line.substring(3, line.indexOf(':'));
            } else if (current != null && at != null) {
                Matcher m = SUBMISSION.matcher(line);
                if (m.matches() && m.group(1).contains("lantern")) {
                    double[] pose = new double[6];
                    for (int i = 0; i < 6; i++) pose[i] = Double.parseDouble(m.group(i + 2));
                    current.put(at, pose);
                }
            }
        }
        return all;
    }

    /** The largest tilt (|rotX| or |rotZ|, degrees) of the block entity's lantern over the given poses. */
    public static double maxTilt(List<Map<String, double[]>> poses, String at) {
        double max = 0;
        for (Map<String, double[]> frame : poses) {
            double[] p = frame.get(at);
            if (p != null) max = Math.max(max, Math.max(Math.abs(p[3]), Math.abs(p[5])));
        }
        return max;
    }
}
