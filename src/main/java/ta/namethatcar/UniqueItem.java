/*
 * A value type for one nameable item: a display name, an optional link, and a set of categories.
 * Equality, hashing and ordering all use those three fields, and a fixed serialVersionUID is
 * declared for serialization.
 */
package ta.namethatcar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

public class UniqueItem implements Serializable, Comparable<UniqueItem>{

    private static final long serialVersionUID = -5683918698898702409L;
    String userVisibleName;
    String wikiUrl;
    HashSet<String> cats = new HashSet<String>();

    /**
     * The categories are copied into this item's own HashSet, so later changes to the passed
     * TreeSet do not affect it.
     */
    public UniqueItem(String userVisibleName, String wikiUrl, TreeSet<String> cats) {
        this.userVisibleName = userVisibleName;
        this.wikiUrl = wikiUrl;
        for (String cat : cats)
            this.cats.add(cat);
    }

    @Override
    public int hashCode() {
        // Summing the hashes makes the result independent of set iteration order, so items that
        // are equal hash the same. A null wikiUrl adds nothing.
        int hc = 0;
        hc+=userVisibleName.hashCode();
        for (String cat : cats)
            hc+=cat.hashCode();
        if (wikiUrl!=null) hc+=wikiUrl.hashCode();
        return hc;
    }

    public boolean equals(Object o) {
        if (o instanceof UniqueItem) {
            UniqueItem oi = (UniqueItem)o;
            if (oi.userVisibleName.equals(userVisibleName)) {
                // Two null links compare by categories alone; exactly one null link makes the
                // items unequal.
                if (oi.wikiUrl==null&&wikiUrl==null) return oi.cats.equals(cats);
                if (oi.wikiUrl==null||wikiUrl==null) return false;
                if (oi.wikiUrl.equals(wikiUrl)) {
                    if (oi.cats.equals(cats))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Orders by name, then by link with null sorting first, then by the categories joined in
     * sorted order. For example, {b, a} becomes "a,b,".
     */
    public int compareTo(UniqueItem another) {
        int v = userVisibleName.compareTo(another.userVisibleName);
        if (v==0) {
            if (wikiUrl!=null && another.wikiUrl!=null) {
                v = wikiUrl.compareTo(another.wikiUrl);
            } else if (wikiUrl!=null||another.wikiUrl!=null) {
                if (wikiUrl==null) v = -1;
                else v = 1;
            }
        }

        if (v==0) {
            // The sorted strings are built only when the sets differ, so equal sets give 0
            // directly.
            if (!another.cats.equals(cats)) {
                v = getCatsAsSortedString().compareTo(another.getCatsAsSortedString());
            }
        }
        return v;
    }

    private String getCatsAsSortedString() {
        ArrayList<String> sal = new ArrayList<String>(cats.size());
        int len = 0;
        for (String cat : cats) {
            sal.add(cat);
            len+=cat.length();
        } 
        Collections.sort(sal);

        // The initial capacity covers only the category text; each appended comma pushes past it,
        // and the builder grows as needed.
        StringBuilder sb = new StringBuilder(len);
        for (String s : sal) {
            sb.append(s).append(',');
        }
        return sb.toString();
    }

}
