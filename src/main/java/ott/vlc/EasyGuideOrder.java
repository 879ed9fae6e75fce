/*
 * Orders channel choices by comparing EasyOrder keys built from each one's name and folder.
 */
package ott.vlc;

import java.util.Comparator;

class EasyGuideOrder implements Comparator<SportsChannels.Choice> {
   public int compare(SportsChannels.Choice l, SportsChannels.Choice r) {
      return EasyOrder.compare(EasyOrder.key(-1, l.name, l.folder), EasyOrder.key(-1, r.name, r.folder));
   }
}
