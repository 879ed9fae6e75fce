/*
 * Picks the channels to show for a guide entry from a map of channel folders. compact reduces
 * names to lowercase ASCII letters and digits, and family and folder use that form to guess which
 * folders hold a given channel. find makes two passes: it first reads each usable folder and,
 * outside category search, sets aside those whose names fit an alias. It then scans the channels
 * of those folders, or of all folders when none fit or in category search, collecting matches,
 * keeping near misses as a fallback, and sorting the list with EasyGuideOrder.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class EasyGuidePicker {
   /**
    * Outcome of one find call; counters and folderNames fill up as folders and channels are read,
    * so they hold partial values when the gate stops the search.
    */
   static final class Result {
      final ArrayList<SportsChannels.Choice> found = new ArrayList<>();
      String folderNames = "";
      int foldersRead;
      int channelsRead;
      int foldersMatched;
      boolean fallback;
      boolean full;
   }

   /**
    * Checked before each folder and each channel; once it reports false, find returns whatever it
    * has gathered so far.
    */
   interface Gate {
      boolean active();
   }

   static final Gate ALWAYS = new Gate() {
      public boolean active() { return true; }
   };

   /**
    * Example: "Fútbol+ 2" becomes "Fútbolplus 2", loses the accent once NFKD splits ú, and ends as
    * "futbolplus2"; null gives the empty string.
    */
   static String compact(String value) {
      String text = value == null ? "" : value.replace("+", "plus");
      return Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
   }

   /**
    * Returns 1 for the first brand token tested together with a basketball word, 2 for federation
    * names, else 0; the first test wins when a name fits both.
    */
   static int family(String value) {
      String key = compact(value);
      if (key.contains("dazn") && (key.contains("baloncesto") || key.contains("basket") || key.contains("basquet"))) return 1;
      if (key.contains("federacion") || key.contains("primerarfef")) return 2;
      return 0;
   }

   /**
    * Example: channel "Primera Federación" has family 2, and folder "M1 Federación HD" compacts to
    * "m1federacionhd", which holds "m1federacion", so it fits; a family 0 channel fits no folder.
    */
   static boolean folder(String channel, String folder) {
      String key = compact(folder);
      int family = family(channel);
      if (family == 1 && (key.contains("todobasquet") || key.contains("todobasket") || key.contains("todobaloncesto"))) return true;
      if (family == 2 && (key.contains("mplus1afederacion") || key.contains("mplus1federacion")
         || key.contains("m1afederacion") || key.contains("m1federacion")
         || key.contains("movistarprimerafederacion") || key.contains("mplusprimerafederacion"))) return true;
      return false;
   }

   static Result find(Map<?, ?> folders, Set<String> disabled, boolean unlocked, ArrayList<String> aliases,
         String category, boolean allowCategory, boolean allCandidates) throws Exception {
      return find(folders, disabled, unlocked, aliases, category, allowCategory, allCandidates, ALWAYS);
   }

   static Result find(Map<?, ?> folders, Set<String> disabled, boolean unlocked, ArrayList<String> aliases,
         String category, boolean allowCategory, boolean allCandidates, Gate active) throws Exception {
      Result result = new Result();
      result.full = allCandidates;
      // Aliases are compared by identity, and the empty identity is dropped so an alias without a
      // usable identity matches nothing.
      Set<String> wanted = new HashSet<>();
      for (String alias : aliases) wanted.add(EasyGuideNames.identity(alias));
      wanted.remove("");
      Map<Object, Object> channelGroups = new LinkedHashMap<>();
      Map<Object, Object> allFolders = new LinkedHashMap<>();
      // Walks a HashMap copy, so folder order, and with it folderNames, follows hashing rather
      // than the order of the given map.
      for (Map.Entry<?, ?> row : new HashMap<>(folders).entrySet()) {
         if (!active.active()) return result;
         if (!(row.getKey() instanceof Number)) continue;
         String groupId = String.valueOf(row.getKey());
         if (disabled.contains(groupId)) continue;
         Object group = row.getValue();
         String name = String.valueOf(SportsChannels.field(group, "name"));
         allFolders.put(row.getKey(), group);
         result.foldersRead++;
         // Outside category search, only folders whose names fit one of the aliases are kept for scanning.
         // Category search keeps every folder.
         if (!allowCategory) {
            boolean likely = false;
            for (String alias : aliases) if (folder(alias, name)) { likely = true; break; }
            if (!likely) continue;
            channelGroups.put(row.getKey(), group);
            result.foldersMatched++;
            result.folderNames += (result.folderNames.isEmpty() ? "" : " · ") + name;
         }
      }
      // With no alias-matched folder the search widens to every readable folder, but then neither
      // all-candidates mode nor the fallback list applies, so only direct matches are kept.
      Map<Object, Object> scanned = !allowCategory && !channelGroups.isEmpty() ? channelGroups : allFolders;
      ArrayList<SportsChannels.Choice> fallback = new ArrayList<>();
      for (Map.Entry<?, ?> row : scanned.entrySet()) {
         if (!active.active()) return result;
         Object group = row.getValue();
         Object rows = SportsChannels.field(group, "channnels");
         if (!(rows instanceof Iterable)) continue;
         String folder = String.valueOf(SportsChannels.field(group, "name"));
         boolean restrictedFolder = Boolean.TRUE.equals(SportsChannels.field(group, "restrictedAccess"));
         if (restrictedFolder && !unlocked) continue;
         for (Object item : (Iterable<?>) rows) {
            try {
               if (!active.active()) return result;
               result.channelsRead++;
               Object strings = SportsChannels.call(item, "getName");
               String name = String.valueOf(SportsChannels.call(strings, "getInit"));
               // A channel is restricted by its folder, by a level of 18 or more, or by any tag
               // marked restricted.
               boolean restricted = restrictedFolder || ((Number) SportsChannels.call(item, "getLevel")).intValue() >= 18;
               Object tags = SportsChannels.call(item, "getTags");
               if (tags instanceof Iterable) for (Object tag : (Iterable<?>) tags)
                  if (Boolean.TRUE.equals(SportsChannels.call(tag, "isRestrictedAccess"))) restricted = true;
               if (restricted && !unlocked) continue;
               Object sources = SportsChannels.call(item, "getSources");
               if (!(sources instanceof List) || ((List<?>) sources).isEmpty()) continue;
               String identity = EasyGuideNames.identity(name, folder);
               boolean wantedTitle = allowCategory
                  ? EasyCategories.key(name).contains(category)
                  : wanted.contains(identity);
               SportsChannels.Choice found = new SportsChannels.Choice(item, name, folder,
                  ((Number) SportsChannels.call(item, "getChid")).intValue(), restricted, ((Number) row.getKey()).intValue());
               // Reads as (allCandidates and some folder matched) or wantedTitle, so
               // all-candidates mode keeps every channel of the matched folders.
               if (allCandidates && !channelGroups.isEmpty() || wantedTitle) result.found.add(found);
               else if (!channelGroups.isEmpty() && !identity.startsWith("daznbaloncesto") && !identity.startsWith("movistarprimerafederacion")) fallback.add(found);
            } catch (Exception ignored) { }
         }
      }
      // Fallbacks fill an empty result only in plain alias search, and the flag records that they
      // did.
      if (!allowCategory && !allCandidates && result.found.isEmpty() && !fallback.isEmpty()) {
         result.found.addAll(fallback);
         result.fallback = true;
      }
      Collections.sort(result.found, new EasyGuideOrder());
      return result;
   }
}
