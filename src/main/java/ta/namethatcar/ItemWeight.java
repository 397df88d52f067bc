package ta.namethatcar;

/**
 * Used for sorting by how much the server has of an item/number of pictures that it has.
 * How many pictures do we have on the server/how many pictures on user device.
 */
class ItemWeight implements Comparable<ItemWeight>{
    float imagesOnDevice;
    float imagesOnServer;
    String fn;
    public ItemWeight(float imagesOnDevice, float imagesOnServer, String fn) {
        this.imagesOnDevice = imagesOnDevice;
        this.imagesOnServer = imagesOnServer;
        this.fn = fn;
    }
    @Override
    public int compareTo(ItemWeight o) {
        return (Float.valueOf(o.imagesOnServer/(o.imagesOnDevice+1))).compareTo(Float.valueOf(this.imagesOnServer/(this.imagesOnDevice+1)));
    }
}
