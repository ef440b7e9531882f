package dev.ixdevan.swinginglanterns.client.ui.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/// Shared text fitting, measured through a caller-supplied width query so the
/// trimming and the drawing agree on how wide a string is.
public final class TextFit {
    /// The mark appended when text is cut. Its width is measured through the
    /// same query as the rest of the string.
    public static final String ELLIPSIS = "...";

    private TextFit() {
    }

    /// [s] if it fits, otherwise its longest prefix that fits with `...` after
    /// it. Cut on code points, so a trim never leaves half a surrogate pair.
    public static String trim(String s, int maxWidth, ToIntFunction<String> width) {
        if (s == null) return "";
        // A string that already fits comes back as is, with no mark.
        if (width.applyAsInt(s) <= maxWidth) return s;
        int ellipsis = width.applyAsInt(ELLIPSIS);
        // When even the mark is too wide, a bare prefix comes back with no mark. It may be empty.
        if (maxWidth < ellipsis) return prefixFitting(s, maxWidth, width);
        // Trailing spaces before the mark are dropped.
        return stripTrailingSpaces(prefixFitting(s, maxWidth - ellipsis, width)) + ELLIPSIS;
    }

    /// Wraps [s] to [maxWidth], breaking on spaces where it can and by code point
    /// where a single word overflows on its own. Explicit newlines always break.
    public static List<String> wrap(String s, int maxWidth, ToIntFunction<String> width) {
        List<String> lines = new ArrayList<>();
        if (s == null || s.isEmpty()) {
            lines.add("");
            return lines;
        }
        // Clamped to at least 1 so a zero or negative width still produces lines.
        int max = Math.max(1, maxWidth);
        // The -1 limit keeps trailing empty pieces, so "a\n" gives the lines "a" and "".
        for (String paragraph : s.split("\n", -1)) {
            wrapParagraph(paragraph, max, width, lines);
        }
        return lines;
    }

    /// The longest whole code points of [s] that fit, found by binary search.
    static String prefixFitting(String s, int maxWidth, ToIntFunction<String> width) {
        if (s.isEmpty() || width.applyAsInt(s) <= maxWidth) return s;
        // Invariant: a prefix of lo code points fits and one of hi does not. The full string was
        // already found too wide.
        int lo = 0, hi = s.codePointCount(0, s.length());
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (width.applyAsInt(s.substring(0, s.offsetByCodePoints(0, mid))) <= maxWidth) lo = mid;
            else hi = mid;
        }
        return s.substring(0, s.offsetByCodePoints(0, lo));
    }

    private static void wrapParagraph(String paragraph, int maxWidth, ToIntFunction<String> width, List<String> out) {
        // Runs of spaces count as one break. Tabs are not separators. An all-space paragraph gives
        // a single empty word.
        String[] words = paragraph.trim().split(" +");
        String line = "";
        boolean any = false;
        for (String word : words) {
            if (word.isEmpty()) continue;
            any = true;
            if (line.isEmpty()) {
                line = placeLongWord(word, maxWidth, width, out);
                continue;
            }
            String candidate = line + " " + word;
            if (width.applyAsInt(candidate) <= maxWidth) {
                line = candidate;
            } else {
                out.add(line);
                line = placeLongWord(word, maxWidth, width, out);
            }
        }
        // A paragraph with no words still yields one empty line, so blank lines survive.
        if (!line.isEmpty() || !any) out.add(line);
    }

    /// Starts a line with [word], emitting full lines of it while it is too wide,
    /// and returns the remainder.
    private static String placeLongWord(String word, int maxWidth, ToIntFunction<String> width, List<String> out) {
        String rest = word;
        while (width.applyAsInt(rest) > maxWidth) {
            String fits = prefixFitting(rest, maxWidth, width);
            // A break that takes no code point would loop forever; take one anyway
            // and let it overflow.
            if (fits.isEmpty()) fits = rest.substring(0, rest.offsetByCodePoints(0, 1));
            out.add(fits);
            // fits ends on a code point boundary, so cutting at its char length never splits a
            // pair.
            rest = rest.substring(fits.length());
        }
        return rest;
    }

    private static String stripTrailingSpaces(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') end--;
        return s.substring(0, end);
    }
}
