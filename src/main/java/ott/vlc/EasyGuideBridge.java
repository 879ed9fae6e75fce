/*
 * Converts the MD PRIME guide source into a flat schema-1 event list, and maps a guide event's
 * team names to playable channel choices. Channels judged unavailable (DAZN, Orange fútbol, DAZN
 * with a Portuguese marker) are dropped both when building events and when returning matches.
 * Matching uses a Cache of identity keys built once per snapshot instance and reused until the
 * snapshot changes or clearIndex runs. Every long loop polls the gate and gives up with an empty
 * or null result once it turns inactive. Alias rules are consulted only after prepare has stored a
 * context.
 */
package ott.vlc;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Búsqueda local de canales para las fichas de la guía. */
public final class EasyGuideBridge {
	public static void prepare(Context context) {
		EasyGuideBridge.context = context.getApplicationContext();
		// Loads alias rules right away, with the refresh flag off.
		GuideAliases.refresh(EasyGuideBridge.context, false);
	}
	private static final Pattern ACCENTS = Pattern.compile("\\p{M}");
	private static final Pattern NONWORDS = Pattern.compile("[^a-z0-9]+");
	private static final Pattern PORTUGAL = Pattern.compile("\\b(portugal|portugues|portuguesa|portuguese|pt|por)\\b");
	private static final Pattern ORANGE = Pattern.compile("(?:\\d+ )?(?:es )?orange futbol(?: .*|$)");
	/**
	 * Volatile, so a context set by prepare is visible to find on other threads.
	 */
	private static volatile Context context;

	private static String words(String value) {
		// Decomposes accents, drops marks, lowercases and collapses non-alphanumerics to single
		// spaces: "DAZN Fútbol-1 " becomes "dazn futbol 1".
		String stripped = ACCENTS.matcher(Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
		return NONWORDS.matcher(stripped).replaceAll(" ").trim();
	}
	static boolean unavailable(String name, String folder) {
		String source = words(name);
		// && binds tighter than ||: exactly "dazn", or an Orange fútbol name, or a name containing
		// dazn whose name plus folder has a Portuguese word. "DAZN 1 PT" is unavailable; "DAZN 1"
		// in folder "España" is not.
		return source.equals("dazn") || ORANGE.matcher(source).matches() || source.contains("dazn") && PORTUGAL.matcher(source + " " + words(folder)).find();
	}
	public static String normalize(String body) throws Exception {
		JSONObject parsed = new JSONObject(body);
		// Input already in the output schema is returned unchanged.
		if (parsed.optInt("schema") == 1 && "MD PRIME".equals(parsed.optString("source")) && parsed.optJSONArray("events") != null) return body;
		JSONObject editions = parsed.optJSONObject("editions");
		if (editions == null) throw new IOException("La fuente no contiene ediciones MD PRIME");
		// The TreeSet sorts yyyy-MM-dd keys chronologically; keys of any other shape are ignored.
		TreeSet<String> days = new TreeSet<String>();
		for (Iterator<String> iterator = editions.keys(); iterator.hasNext(); ) {
			String day = iterator.next();
			if (day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) days.add(day);
		}
		if (days.size() > 14) throw new IOException("Demasiadas fechas");
		JSONArray events = new JSONArray();
		for (String day : days) {
			JSONArray source = editions.optJSONArray(day);
			if (source == null) continue;
			for (int index = 0; index < source.length(); index++) {
				JSONObject item = source.optJSONObject(index);
				if (item == null) continue;
				String emission = words(item.optString("emissionType"));
				// Compared after words(), so "En Directo" also passes.
				if (!Arrays.asList("directo", "en directo", "directo confirmado", "en directo confirmado").contains(emission)) continue;
				if ("Repeticiones".equals(item.optString("guide"))) continue;
				String time = item.optString("time");
				String title = item.optString("event");
				// Only 00:00–23:59 times and titles of 1 to 500 characters are kept.
				if (!time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]") || title.length() == 0 || title.length() > 500) continue;
				LinkedHashSet<String> channels = new LinkedHashSet<String>();
				// Splits only on a slash with whitespace on both sides: "La 1 / DAZN 1" gives two
				// names, "A/B" stays one. The 240 limit is checked before trimming.
				for (String channel : item.optString("channel").split("\\s+/\\s+")) {
					if (channel.trim().length() > 0 && channel.length() <= 240 && !unavailable(channel, "")) channels.add(channel.trim());
				}
				if (channels.isEmpty()) continue;
				// More than 24 channels fails the whole conversion, not just this event.
				if (channels.size() > 24) throw new IOException("Demasiadas opciones para una ficha");
				events.put(new JSONObject()
					.put("date", day).put("time", time).put("title", title)
					.put("sport", item.optString("sport")).put("competition", item.optString("competition"))
					.put("channels", new JSONArray(channels)).put("id", item.optString("id")));
				if (events.length() > 5000) throw new IOException("Demasiados eventos");
			}
		}
		// updated_at uses the device's default zone with an offset such as +02:00.
		return new JSONObject().put("schema", 1).put("source", "MD PRIME")
			.put("timezone", "Europe/Madrid").put("days", new JSONArray(days))
			.put("updated_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date()))
			.put("events", events).toString();
	}
	/**
	 * nativeKeys is keyed by identity(name, folder); folderNames by category key, a newline, then
	 * identity(name). channels counts every item visited, skipped ones included.
	 */
	private static final class Cache {
		final Map<String, ArrayList<SportsChannels.Choice>> nativeKeys = new HashMap<String, ArrayList<SportsChannels.Choice>>();
		final Map<String, ArrayList<SportsChannels.Choice>> folderNames = new HashMap<String, ArrayList<SportsChannels.Choice>>();
		int channels;
	}
	/**
	 * The cache is valid only for this exact snapshot instance.
	 */
	private static WeakReference<EasyGuideIndex.Snapshot> owner = new WeakReference<EasyGuideIndex.Snapshot>(null);
	private static Cache cached;
	private static void add(Map<String, ArrayList<SportsChannels.Choice>> target, String key, SportsChannels.Choice choice) {
		if (key.length() == 0) return;
		ArrayList<SportsChannels.Choice> values = target.get(key);
		if (values == null) target.put(key, values = new ArrayList<SportsChannels.Choice>());
		values.add(choice);
	}
	public static synchronized void prewarm(EasyGuideIndex.Snapshot snapshot, EasyGuidePicker.Gate gate) { index(snapshot, gate); }
	public static synchronized void clearIndex() { cached = null; owner.clear(); }
	/**
	 * If the gate closes mid-build it returns null and leaves the previous cache in place.
	 */
	private static synchronized Cache index(EasyGuideIndex.Snapshot snapshot, EasyGuidePicker.Gate gate) {
		if (owner.get() == snapshot && cached != null) return cached;
		Cache result = new Cache();
		// Memoizes EasyCategories.key per raw folder string.
		Map<String, String> keys = new HashMap<String, String>();
		for (EasyGuideIndex.Item item : snapshot.all) {
			if (!gate.active()) return null;
			SportsChannels.Choice choice = item.choice;
			result.channels++;
			// Skips restricted choices while locked, and unavailable channels.
			if (choice.restricted && !snapshot.unlocked || unavailable(choice.name, choice.folder)) continue;
			String folder = keys.get(choice.folder);
			if (folder == null) keys.put(choice.folder, folder = EasyCategories.key(choice.folder));
			add(result.nativeKeys, EasyGuideNames.identity(choice.name, choice.folder), choice);
			// The newline separator matches the key built from alias rules in find.
			add(result.folderNames, folder + "\n" + EasyGuideNames.identity(choice.name), choice);
		}
		if (!gate.active()) return null;
		owner = new WeakReference<EasyGuideIndex.Snapshot>(snapshot);
		cached = result;
		return cached;
	}
	public static EasyGuidePicker.Result find(EasyGuideIndex.Snapshot snapshot, ArrayList<String> teams, String referenceTime, boolean includeStart, boolean includeEnd, EasyGuidePicker.Gate gate) {
		// Start or end filtering goes to the snapshot's own search; unavailable channels are then
		// removed from its result in place.
		if (includeStart || includeEnd) {
			EasyGuidePicker.Result legacy = snapshot.findLegacy(teams, referenceTime, includeStart, includeEnd, gate);
			for (Iterator<SportsChannels.Choice> rows = legacy.found.iterator(); rows.hasNext(); ) {
				SportsChannels.Choice choice = rows.next();
				if (unavailable(choice.name, choice.folder)) rows.remove();
			}
			return legacy;
		}
		// foldersRead is set first, so the early returns still report it.
		EasyGuidePicker.Result result = new EasyGuidePicker.Result(); result.foldersRead = snapshot.groups.size();
		if (!gate.active()) return result;
		Cache cache = index(snapshot, gate);
		if (cache == null) return result;
		Map<String, SportsChannels.Choice> found = new LinkedHashMap<String, SportsChannels.Choice>();
		for (String rawTeam : teams) {
			// Stopping mid-search returns a fresh empty result, without foldersRead.
			if (!gate.active()) return new EasyGuidePicker.Result();
			String key = EasyGuideNames.identity(rawTeam);
			collect(found, cache.nativeKeys.get(key), snapshot.unlocked, gate);
			// Without prepare, only native keys are matched.
			if (context != null) {
				List<AliasRules.Rule> aliases = GuideAliases.forGuide(context, rawTeam);
				for (AliasRules.Rule rule : aliases) {
					collect(found, cache.folderNames.get(rule.folder + "\n" + rule.name), snapshot.unlocked, gate);
				}
			}
		}
		if (!gate.active()) return new EasyGuidePicker.Result();
		LinkedHashSet<String> matchedFolders = new LinkedHashSet<String>();
		// channelsRead counts distinct matched choices, not channels scanned.
		result.found.addAll(found.values()); result.channelsRead = found.size();
		for (SportsChannels.Choice choice : found.values()) matchedFolders.add(choice.folder);
		result.foldersMatched = matchedFolders.size(); StringBuilder names = new StringBuilder();
		// Folder names are joined in first-match order with " · ".
		for (String folder : matchedFolders) { if (names.length() > 0) names.append(" · "); names.append(folder); }
		result.folderNames = names.toString();
		// The sort is stable, so names equal ignoring case keep their match order.
		Collections.sort(result.found, new Comparator<SportsChannels.Choice>() {
			public int compare(SportsChannels.Choice first, SportsChannels.Choice second) { return first.name.compareToIgnoreCase(second.name); }
		});
		return result;
	}
	private static void collect(Map<String, SportsChannels.Choice> target, List<SportsChannels.Choice> source, boolean unlocked, EasyGuidePicker.Gate gate) {
		if (source == null) return;
		for (SportsChannels.Choice choice : source) {
			if (!gate.active()) return;
			if (choice.restricted && !unlocked) continue;
			// Keyed by groupId:id, so a choice reached by both native key and alias appears once,
			// at its first position.
			target.put(choice.groupId + ":" + choice.id, choice);
		}
	}
}
