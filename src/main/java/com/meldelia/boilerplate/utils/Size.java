package com.meldelia.boilerplate.utils;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Width and height in pixels. The JSON form is {"width":..,"height":..}; toJsonObject and
 * from(String) read each other back.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Fractions are dropped, e.g. 810.9 gives 810.
     */
    public Size(double width, double height) {
        this((int) width, (int) height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static Size from(Bitmap bitmap) {
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The view's current laid-out size, so 0 x 0 before the first layout pass.
     */
    public static Size from(View view) {
        return new Size(view.getWidth(), view.getHeight());
    }

    public static Size from(JSONObject jsonObject) throws JSONException {
        // getInt throws JSONException for a missing or non-numeric key and truncates a fractional
        // value, e.g. 810.9 gives 810.
        return new Size(jsonObject.getInt("width"), jsonObject.getInt("height"));
    }

    public static Size from(String json) throws JSONException {
        return from(new JSONObject(json));
    }

    public static Size multiplyBy(Size size, float factor) {
        // Rounds to the nearest pixel, e.g. 1080 x 810 times 0.333 gives 360 x 270.
        return new Size(Math.round(size.width * factor), Math.round(size.height * factor));
    }

    public static Size asHalf(Size size) {
        // Integer division drops odd pixels, e.g. 1081 x 811 gives 540 x 405.
        return new Size(size.width / 2, size.height / 2);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        return jsonObject;
    }

    /**
     * For display, e.g. "1080 x 810".
     */
    public String toWidthXHeightString() {
        return width + " x " + height;
    }

    @Override
    public String toString() {
        // No spaces, e.g. "1080x810", unlike toWidthXHeightString.
        return width + "x" + height;
    }
}
