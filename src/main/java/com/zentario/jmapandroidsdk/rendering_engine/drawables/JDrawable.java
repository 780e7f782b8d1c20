package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zentario.jmapandroidsdk.rendering_engine.MapView;

import java.util.HashMap;

/**
 * JDrawables are the visual elements that make up the map. They represent data entities on the map,
 * and as such inherit geometric properties that describe their location and geometric state
 * within the map itself.
 * <p>
 * The x and y coordinates of a drawable represent the MAP x and y
 * coordinates, not the SCREEN x and y coordinates.
 */
public class JDrawable {

    /**
     * A reference ID for the drawable.
     */
    private int id;

    /**
     * String used to identify a styling profile for the drawable within the JStyleSheet.
     */
    private String className;

    /**
     * The drawable's x coordinate as a floating point number.
     */
    private float x;

    /**
     * The drawable's y coordinate as a floating point number.
     */
    private float y;

    /**
     * The drawable's width property.
     */
    private float width;

    /**
     * The drawable's height property.
     */
    private float height;

    /**
     * An array of MapView.Lines that the drawable contains.
     */
    private MapView.Line[] lines;


	/**
	 * This HashMap will contain various meta data associated to the JDrawable.
	 */
	private HashMap<String, Object[]> allMetaData = new HashMap<>();

    /**
     * Sets whether or not the JDrawable's orientation should be corrected for forward/backward flipping as
     * it rotates in 2d space - effectively keeping the drawable 'heads up'
     */
    private boolean headsUp;

    /**
     * Whether the drawable flips its rotation orientation to stay 'heads up'.
     */
    private boolean flipHeadsUp;

    /**
     * The rotation of the JDrawable in degrees.
     */
    private float rotation;

    /**
     * Whether or not the JDrawable should be clipped.
     */
    private boolean clipped;


    /**
     * The local RectF representation of the JDrawable.
     */
    private RectF bounds;

    /**
     * Store the visibility state of this drawable.
     */
    private boolean visible;

    /**
     * The counter scaling setting of the JDrawable.
     */
    private boolean counterScaling;

    /**
     * The scale of the JDrawable.
     */
    private float scale;

    // Getters and Setters

    public MapView.Line[] getLines() {
        return lines;
    }

    /**
     * The array reference is stored as given, so later changes to its elements show up in this
     * drawable.
     */
    public void setLines(final MapView.Line[] lines) {
        this.lines = lines;
    }

	/**
	 * This getter method will return the complete hash map that contains all meta data associated
	 * to the JDrawable.
	 *
	 * @return hash map containing all meta data related to the object. Key = string identifier,
	 * value = object to store.
	 */
	public HashMap<String, Object[]> getAllMetaData() {
		// Returns the live map, so a caller's changes alter this drawable's metadata directly.
		return allMetaData;
	}

	/**
	 * Use this method to replace the complete hashmap of meta data for this JDrawable.
	 *
	 * @param allMetaData new hash map of all meta data fields assigned to this Jdrawables. The
	 *                    previous one will be overridden.
	 */
	public void setAllMetaData(HashMap<String, Object []> allMetaData) {
		// The map replaces the current one by reference. Passing null makes getMetaData and
		// setMetaData throw NullPointerException.
		this.allMetaData = allMetaData;
	}


	/**
	 * This method will return the metadata associated to the key entered.
	 *
	 * @param key the object identifier used to return the metadata needed associated to the object.
	 * @return Object[] containing the value associated to the key entered. Null if no value or
	 * the value stored is null. Returns an array of object as multiple values can be store in the
	 * hashmap of meta data.
	 */
	public Object[] getMetaData(String key) {
		// Returns null both for a missing key and for a key stored with a null array; the two
		// cases can't be told apart.
		return allMetaData.get(key);
	}


	/**
	 * This method will set the metadata for a specific key.
	 *
	 * @param key   the object identifier used to retrieve the metadata.
	 * @param value the data to store associated to the key provided. The value is an array of objects
	 *              as multiple values can be store associated to the key entered.
	 */
	public void setMetaData(String key, Object[] value) {
		// Replaces any earlier array for the same key. The array is kept by reference.
		allMetaData.put(key, value);
	}

    /**
     * The id defaults to 0 until set.
     */
    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public float getX() {
        return x;
    }

    public void setX(final float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(final float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(final float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(final float height) {
        this.height = height;
    }

    public boolean isHeadsUp() {
        return headsUp;
    }

    public void setHeadsUp(final boolean headsUp) {
        this.headsUp = headsUp;
    }

    public boolean isFlipHeadsUp() {
        return flipHeadsUp;
    }

    public void setFlipHeadsUp(final boolean flipHeadsUp) {
        this.flipHeadsUp = flipHeadsUp;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(final float rotation) {
        this.rotation = rotation;
    }

    public boolean isClipped() {
        return clipped;
    }

    public void setClipped(final boolean clipped) {
        this.clipped = clipped;
    }

    /**
     * Null until set. JShapeDrawable sets it from its path region. JWayfindDrawable sets it only
     * when it has at least one point.
     */
    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(final RectF bounds) {
        this.bounds = bounds;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Defaults to false. Every subclass constructor here sets it to true. JIconDrawable overrides
     * this method to pass the value on to its shapes.
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public boolean isCounterScaling() {
        return counterScaling;
    }

    /**
     * This is the setter for the value returned by isCounterScaling.
     */
    public void setCounterScale(final boolean counterScaling) {
        this.counterScaling = counterScaling;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Defaults to 0. The bitmap, icon and text drawables set it to 1.0, but shape and wayfind
     * drawables leave it at 0.
     */
    public void setScale(final float scale) {
        this.scale = scale;
    }

    // Methods

    /**
     * Implement draw method on subclasses.
     *
     * @param canvas The android canvas object on which to draw.
     */
    public void draw(Canvas canvas) {}

}
