// Stand-in for the game class net.minecraft.client.renderer.feature.FeatureRenderDispatcher.
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;

/**
 * Draws what was submitted into its {@link SubmitNodeStorage}. The stand-in draws nothing: a frame
 * is prepared from the storage, its submissions are kept as the last rendered ones, and the
 * storage is emptied.
 */
public class FeatureRenderDispatcher {
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private PreparedFrame preparedFrame;
    private List<SubmitNodeStorage.Submission> lastRendered = List.of();

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    /** Draws every submission made since the last call. */
    public void renderAllFeatures() {
        preparedFrame = new PreparedFrame(new ArrayList<>(submitNodeStorage.submissions()));
        try {
            lastRendered = List.copyOf(preparedFrame.submissions);
        } finally {
            preparedFrame.close();
            preparedFrame = null;
            submitNodeStorage.clear();
        }
    }

    /** What the last {@link #renderAllFeatures} drew. */
    public List<SubmitNodeStorage.Submission> lastRendered() {
        return lastRendered;
    }

    /** The submissions of one frame, sorted for drawing; closing it releases them. */
    public static final class PreparedFrame implements AutoCloseable {
        private final List<SubmitNodeStorage.Submission> submissions;

        PreparedFrame(List<SubmitNodeStorage.Submission> submissions) {
            this.submissions = submissions;
        }

        @Override
        public void close() {
            submissions.clear();
        }
    }
}
