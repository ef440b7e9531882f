package dev.ixdevan.swinginglanterns.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What to do with the shipped default entries for one list.
 *
 * <p>Each shipped entry not yet offered is recorded as offered, and added to the list unless
 * it is already there. An entry already offered is skipped, so a default the user deleted
 * stays deleted.
 */
public final class LanternDefaultSeeding {
	private LanternDefaultSeeding() {
	}

	public record Seeding(List<String> toAdd, List<String> toRecord) {
		public boolean isEmpty() {
			return toAdd.isEmpty() && toRecord.isEmpty();
		}
	}

	public static Seeding seed(String listName, Collection<String> current, Collection<String> shipped,
			Collection<String> alreadyOffered) {
		List<String> toAdd = new ArrayList<>();
		List<String> toRecord = new ArrayList<>();
		// A null list name or a null shipped collection yields an empty seeding, so nothing is
		// added or recorded.
		if (listName == null || shipped == null)
			return new Seeding(toAdd, toRecord);

		for (String entry : shipped) {
			if (entry == null || entry.isBlank())
				continue;

			String key = key(listName, entry);
			if (alreadyOffered != null && alreadyOffered.contains(key))
				continue;

			// An entry is recorded even when the user's list already holds it. If the user deletes
			// it later, it is not offered again.
			toRecord.add(key);
			if (current != null && current.contains(entry))
				continue;

			toAdd.add(entry);
		}

		return new Seeding(toAdd, toRecord);
	}

	/**
	 * The list name keeps the same entry in different lists apart, for example
	 * "forceEnable|minecraft:lantern".
	 */
	public static String key(String listName, String entry) {
		return listName + "|" + entry;
	}
}
