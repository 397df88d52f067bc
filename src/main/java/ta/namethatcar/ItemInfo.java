package ta.namethatcar;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Used for calculating and sorting items by difficulty.
 */
class ItemInfo implements Comparable<ItemInfo>, Serializable{

    private static final long serialVersionUID = 5259294079886844745L;
    /**
     * Must be set before these objects are sorted, because compareTo reads it directly.
     */
    Float difficulty;
    ArrayList<String> nameChunks = new ArrayList<String>(4);
    UniqueItem item;
    int numPics;

    public ItemInfo(UniqueItem item, int numPics) {
        this.item = item;
        this.numPics = numPics;
        String name = item.userVisibleName;

        //turn hyphens into spaces, drop apostrophes and collapse repeated spaces
        String[] sa = name.trim()
                .replaceAll("-", " ")
                .replaceAll("'", "")
                .replaceAll("   ", " ")
                .replaceAll("  ", " ")
                .replaceAll("  ", " ")
                .trim().split(" +");

        //copy the words over into a new list
        for (int i = 0; i < sa.length; i++) {
            nameChunks.add(sa[i]);
        }
    }

    /**
     * The difficulty of two objects being confused depends on:
     * 1) Closeness of name.
     * 2) Categories shared with the other item.
     * 3) Categories of the other item that this item doesn't have.
     * 4) Number of pictures of the other item.
     *
     * @param o the item to compare to
     * @return the weighted difference; lower means more easily confused
     */
    public float getDifferenceFrom(ItemInfo o) {

        //first find the ratio of this item's categories that this object's categories
        //share with the item we're comparing to.
        int sharedCats = 0;
        for (String cat : item.cats){
            if (o.item.cats.contains(cat)){
                sharedCats++;
            }
        }
        // The 1/1024 added to the count keeps the divisor above zero when this item has no
        // categories, so the ratio becomes 0. For example, 3 of 4 categories shared gives about
        // 0.75.
        float sharedCatsRatio = sharedCats / (item.cats.size() + 0.0009765625f);

        //oposite
        int extraCats = 0;
        for (String cat : o.item.cats){
            if (!item.cats.contains(cat)){
                extraCats++;
            }
        }
        float extraCatsRatio = extraCats / (o.item.cats.size() + 0.0009765625f);

        //name stuff
        float nameSim = 0;
        for (String nameChunk : nameChunks){
            for (String otherNameChunk : o.nameChunks){
                if (nameChunk.equals(otherNameChunk) ){
                    //these two names share the same word.
                    nameSim += Math.pow(nameChunk.length(), 0.5);
                }
                else if (nameChunk.charAt(0) == otherNameChunk.charAt(0)){
                    //they start with same letter.
                    nameSim += 0.5;
                }
            }
        }

        float ratioWeight = 50f;   //weight of the other item's extra categories
        float namesWeight = 20f;   //weight of the name similarity
        float catsWeight = 200f;   //weight of the shared categories
        float numPicsWeight = 2;  //weight of the other item's number of pictures

        // Lower means easier to confuse. The picture term adds nothing for 2 or fewer pictures.
        // With 6 pictures it adds 2 * 4^1.5 = 16.
        return (float) (ratioWeight * extraCatsRatio
                - catsWeight * sharedCatsRatio
                - namesWeight * nameSim
                + numPicsWeight * Math.pow(Math.max(o.numPics - 2, 0), 1.5)
                );
    }

    /**
     * Orders by difficulty.
     */
    @Override
    public int compareTo(ItemInfo another) {
        // Ascending order puts the most easily confused items first.
        return difficulty.compareTo(another.difficulty);
    }

}
