package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A linear (orientation set) or radial (orientation null) gradient of 2 to 5 colours that keeps
 * the values it was made from, so it can be edited again and saved as JSON:
 * {numberOfColors, color1..color5, radius, orientation (Orientation name; absent = radial)}.
 * Colours past numberOfColors are kept but not drawn. radius (px) applies to radial gradients.
 */
public class GradientDrawableV2 extends GradientDrawable {
    public Orientation orientation;
    public int numberOfColors;
    public int color1;
    public int color2;
    public int color3;
    public int color4;
    public int color5;
    public int radius;

    public GradientDrawableV2(Orientation orientation, int numberOfColors, int color1, int color2, int color3, int color4, int color5, int radius) {
        // super() has to come first, so the colour array comes from a static helper. A radial
        // gradient is built with TOP_BOTTOM and switched to radial below.
        super(orientation == null ? Orientation.TOP_BOTTOM : orientation, getColorsToDraw(numberOfColors, color1, color2, color3, color4, color5));
        // The field keeps null, not TOP_BOTTOM, so that toJsonObject() and onBackgroundOf() still
        // treat the gradient as radial.
        this.orientation = orientation;
        this.numberOfColors = numberOfColors;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.radius = radius;
        if (orientation == null) {
            setGradientType(GradientDrawable.RADIAL_GRADIENT);
            setGradientRadius(radius);
        }
    }

    private static int[] getColorsToDraw(int numberOfColors, int color1, int color2, int color3, int color4, int color5) {
        int[] allColors = new int[]{color1, color2, color3, color4, color5};
        // The count is clamped to 2..5 for drawing only: 7 draws five colours, and 0 or 1 draws
        // color1 and color2. The stored numberOfColors stays unchanged.
        int count = Math.max(2, Math.min(5, numberOfColors));
        int[] colors = new int[count];
        System.arraycopy(allColors, 0, colors, 0, count);
        return colors;
    }

    /**
     * Sets a new drawable with the same values as the view's background, so one gradient can be
     * shown on several views (each drawable has its own bounds).
     */
    public void onBackgroundOf(View view) {
        view.setBackground(new GradientDrawableV2(orientation, numberOfColors, color1, color2, color3, color4, color5, radius));
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("numberOfColors", numberOfColors);
        jsonObject.put("color1", color1);
        jsonObject.put("color2", color2);
        jsonObject.put("color3", color3);
        jsonObject.put("color4", color4);
        jsonObject.put("color5", color5);
        jsonObject.put("radius", radius);
        // A missing key marks a radial gradient; from() reads it back as null.
        if (orientation != null) {
            jsonObject.put("orientation", orientation.name());
        }
        return jsonObject;
    }

    public static GradientDrawableV2 from(JSONObject jsonObject) throws JSONException {
        Orientation orientation = null;
        if (jsonObject.has("orientation")) {
            // valueOf() throws IllegalArgumentException, not JSONException, for an unknown name.
            // Every other key is required, and a missing one throws JSONException.
            orientation = Orientation.valueOf(jsonObject.getString("orientation"));
        }
        return new GradientDrawableV2(orientation,
                jsonObject.getInt("numberOfColors"),
                jsonObject.getInt("color1"),
                jsonObject.getInt("color2"),
                jsonObject.getInt("color3"),
                jsonObject.getInt("color4"),
                jsonObject.getInt("color5"),
                jsonObject.getInt("radius"));
    }
}
