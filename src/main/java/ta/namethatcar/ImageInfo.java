/*
 * Serializable image file name record; its UniqueItem stays null until set.
 */
package ta.namethatcar;

import java.io.Serializable;

class ImageInfo  implements Serializable {
	String fname;
	UniqueItem ui;
	public ImageInfo(String fname){
		this.fname = fname;
	}
}
