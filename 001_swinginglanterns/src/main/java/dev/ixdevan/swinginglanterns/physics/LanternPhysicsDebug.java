/*
 * Holds physics readouts as public static fields shared by the solver and display code, each
 * starting from a sentinel value. The hook methods have empty bodies, so nothing sets a subject
 * and isSubject answers false. subjectDescription and write read capture state that those hooks
 * would fill, and write turns the queued rows into one CSV whose columns depend on the chain
 * length.
 */
package dev.ixdevan.swinginglanterns.physics;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Physics debug counters and an optional per-node CSV capture. The capture hooks are inert in
 * this build.
 */
public final class LanternPhysicsDebug
{
    public static double spinX, spinY, spinZ;

    public static double frameSpeed, frameForce, peakCentrifugal, stretch, constraintError;
    public static boolean centrifugalClamped;
    public static int substeps, colliderStride;

    public static double externalX, externalY, externalZ;
    public static double gravityX, gravityY, gravityZ;
    public static int environmentContacts, neighbourContacts;

    public static int entityImpulses;
    public static double lastEntityImpulse;
    public static int lastEntitySegment = -1;
    public static boolean lastEntityFromPlayer;
    public static String lastEntityKind = "-";

    public static final Set<String> CANDIDATES = new LinkedHashSet<>();

    private static final int MAX_SAMPLES = 600;

    public static void noteCandidate(String kind) {
    }

    // Captured rows, not yet written.
    private static final List<String> SAMPLES = new ArrayList<>();
    /**
     * Long.MIN_VALUE means no subject is chosen, and subjectDescription tests for it.
     */
    private static long subject = Long.MIN_VALUE;
    private static int subjectScore = -1;
    private static boolean capturing;
    private static String lastFile = "";
    private static int capturedNodes;

    private LanternPhysicsDebug() { }

    public static void offerSubject(long packedPos, int chainCount, boolean onMovingFrame)
    {
    }

    public static boolean isSubject(long packedPos)
    {
        return false;
    }

    /** Describes the current capture subject. */
    public static String subjectDescription()
    {
        if (subject == Long.MIN_VALUE) return "nessuna";

        // The thousands part marks a subject on a moving frame and the remainder is the ring
        // count, so a score of 1007 gives the moving text with 7 and a score of 7 gives the
        // stationary text with 7.
        return (subjectScore >= 1000 ? "su veicolo, " : "ferma, ") + (subjectScore % 1000) + " anelli";
    }

    public static void armCapture()
    {
    }

    public static void recordNodes(LanternXpbdSolver solver, int chainCount, long packedPos) {
    }

    /** Writes the captured rows to a CSV in the working directory and clears them. */
    private static void write(int chainCount) {
        // Capture stops before the file is opened, so it stays off even when writing fails.
        capturing = false;

        // A chain count of 4 gives a 5-node name, and the default writer options truncate an
        // existing file, so a later capture of the same length overwrites it.
        String fileName = "swinginglanterns-nodes-" + (chainCount + 1) + "nodi.csv";

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(fileName)))
        {
            writer.write("substep,ext_x,ext_y,ext_z,substeps,ent_n,ent_force,ent_seg,ent_player,ent_kind,grav_x,grav_y,grav_z");

            // The bound is inclusive because chainCount links have chainCount + 1 nodes, and each
            // node gets x, y and z columns.
            for (int node = 0; node <= chainCount; node++)
            {
                writer.write(",x" + node + ",y" + node + ",z" + node);
            }

            writer.newLine();

            for (int row = 0; row < SAMPLES.size(); row++)
            {
                // The row index fills the substep column with no separator added, so each stored
                // row has to begin with its own comma.
                writer.write((row) + SAMPLES.get(row));
                writer.newLine();
            }

            lastFile = fileName;
        }
        catch (IOException failure)
        {
            // The error text replaces the file name, and the rows are still cleared below, so a
            // failed write discards them.
            lastFile = "errore: " + failure.getMessage();
        }

        SAMPLES.clear();
    }

    public static String captureStatus()
    {
        return "off";
    }

    public static void beginUpdate()
    {
    }

    public static void recordCentrifugal(double centrifugalMagnitude, boolean wasClamped)
    {
    }

    public static void countEnvironmentContact() { }
    public static void countNeighbourContact() { }
}
