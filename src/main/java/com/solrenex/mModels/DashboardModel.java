/*
 * Bundles a dashboard tile's count and caption text with three int values for image, background
 * colour and text colour. Everything is set in the constructor and only getters are public, though
 * the package-private fields can still be changed from inside the package.
 */
package com.solrenex.mModels;

public class DashboardModel {
    /**
     * The int values are stored unchanged; count is a String, so any formatting happens before
     * construction.
     */
    int image,bg_color,text_color;
    String count,text;

    public DashboardModel(String count,String text,int image,int bg_color,int text_color) {
        this.count = count;
        this.text = text;
        this.image = image;
        this.bg_color = bg_color;
        this.text_color=text_color;
    }

    public String getCount() {
        return count;
    }

    public String getText() {
        return text;
    }

    public int getImage() {
        return image;
    }

    public int getBg_color() {
        return bg_color;
    }

    public int getText_color() {
        return text_color;
    }

}
