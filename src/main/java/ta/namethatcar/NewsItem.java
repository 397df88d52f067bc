package ta.namethatcar;

import android.util.Log;

class NewsItem{

	// true once the image is found on the device, or right away if there is no image
	boolean isReady = false;

	boolean hasImage;
	int weight;

	// "internal" once the image was found in internal storage
	String imageLocation  = "";
	// name of the image file
	String fileName  = "";
	String text   = "";
	String linkUrl   = "";

	/** package name given in the news line, if any */
    String packageName = "";

    boolean debug;

	MyApp app;

	public NewsItem(String line, MyApp app, boolean debug){
		this.debug = debug;
		if (debug){
			Log.v("wtf", "newsItem constructor called   "+line);
		}
		this.app = app;
		String[] sary = line.split("::");
		try{

			//IMAGE NAME
			//for things that dont have an image
			if (!sary[0].equals("none")){
				fileName = sary[0];
				hasImage = true;
			}
			else{
				hasImage = false;
			}


			//LINKURL
			if (!sary[1].equals("none")){
				linkUrl = sary[1];
			}

			//PACKAGE NAME
			if (!sary[2].equals("none")){
				packageName = sary[2];
			}

			//TEXT
			if (!sary[3].equals("none")){
				text = sary[3];
				//turn the escaped line breaks into real ones.
				text = text.replaceAll("\\\\n", "\n");

			}

			//the weight is the last field, 0 keeps the item from being picked.
			weight = Integer.valueOf(sary[4].trim());

		} catch (Exception e){
			Log.v("wtf", "try catch failed in newsitem constructor   "+line);

		}

	}

}
