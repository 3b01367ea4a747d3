/*
 * A plain holder for one image entry: a URL, a title, four description strings and an array of
 * image URLs. The accessors only read or write the public fields, so code may bypass them.
 */
package com.almezo.presidence;

public class DataAdapter2 {
	public String ImageURL;
	public String ImageTitle;
	public String ImageDesc1;
	public String ImageDesc2;
	public String ImageDesc3;
	public String ImageDesc4;
	
	/**
	 * Null until setImages is called, and getImages returns null until then.
	 */
	public String[] images_url;
	

	/*********** getter ************/
	public String[] getImages() {
		return images_url;
	}
	
	public String getImageUrl() {
		return ImageURL;
	}

	public String getImageTitle() {
		return ImageTitle;
	}

	public String getImageDesc1() {
		return ImageDesc1;
	}
	
	public String getImageDesc2() {
		return ImageDesc2;
	}
	public String getImageDesc3() {
		return ImageDesc3;
	}
	
	public String getImageDesc4() {
		return ImageDesc4;
	}
	
	
	
	
	/*********** setter ************/
	public void setImages(String[] images_url) {
		// Stores the caller's array reference, so later changes to that array's elements show up
		// through getImages.
		this.images_url = images_url;
	}
	
	public void setImageUrl(String img_url) {
		this.ImageURL = img_url;
	}

	public void setImageTitle(String img_title) {
		this.ImageTitle = img_title;
	}

	public void setImageDesc1(String img_desc) {
		this.ImageDesc1 = img_desc;
	}
	
	public void setImageDesc2(String img_desc) {
		this.ImageDesc2 = img_desc;
	}
	
	public void setImageDesc3(String img_desc) {
		this.ImageDesc3 = img_desc;
	}
	
	public void setImageDesc4(String img_desc) {
		this.ImageDesc4 = img_desc;
	}
}
