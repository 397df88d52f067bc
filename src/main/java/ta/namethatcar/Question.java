/*
 * Holds one quiz question: image, correct name, shuffled options and creation time; the image and
 * GameMan link are transient, so serialization keeps only the rest.
 */
package ta.namethatcar;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Question implements Serializable {
	public Question(Drawable drawable, String correct,
			ArrayList<String> options, String imageFileName, String wikiUrl) {
		super();
		this.drawable = drawable;
		this.correct = correct;
		this.options = options;
		this.imageFileName = imageFileName;
		this.wikiUrl = wikiUrl;
		Collections.shuffle(options);
		// Needs at least four options; the shortest of the first four, earliest on ties, is
		// swapped to index 0, and if all have 200 or more characters index 0 stays.
		int indofshort = 0;
		int shortlen =200;
		for(int i=0; i<4;i++) {
			String s = options.get(i);
			if(s.length() < shortlen) {
				shortlen = s.length();
				indofshort = i;
			}
		}
		String temp = options.get(0);
		options.set(0, options.get(indofshort));
		options.set(indofshort, temp);
	
		startTime = System.currentTimeMillis();
	}
	
	String correct,selected;
	ArrayList<String> options;
	String imageFileName; 
	public transient Drawable drawable ;
	boolean answered;
	long startTime = 0;
	transient GameMan gm;
	String wikiUrl = "";
}
