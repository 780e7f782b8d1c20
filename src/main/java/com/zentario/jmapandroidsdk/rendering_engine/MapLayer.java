/*
 * Holds the objects drawn on one named map layer, kept in separate hash sets by kind: icon,
 * bitmap, shape, text and wayfind drawables, moving objects, Android views, and any other
 * JDrawable. addComponent and removeComponent route an object to its set through an instanceof
 * chain, and most mutators then call JController.addBufferToRedraw. Each set is guarded by locking
 * on itself, so adds, removes, clears and snapshots on one set are serialized while different sets
 * can change independently. Visibility, z-index and interactivity are plain flags with getters and
 * setters.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import android.view.View;

import com.zentario.jmapandroidsdk.jcontroller.JController;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JBitmapDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JIconDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JShapeDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JTextDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.drawables.JWayfindDrawable;
import com.zentario.jmapandroidsdk.rendering_engine.moving_objects.MovingObject;

import java.util.HashSet;

public class MapLayer {

    /**
     * Standard layer name strings. Nothing in this class checks a layerName against them, so the
     * constructor accepts any string.
     */
    public static final String Layer_External_Wayfind = "External-Wayfind-Layer";

    public static final String Layer_Intermediate_Wayfind = "Intermediate-Wayfind-Layer";

    public static final String Layer_Wayfind = "Wayfind-Layer";

    public static final String Layer_Components = "Components";

    public static final String Layer_CustomArtLayer6 = "CustomArtLayer-6";

    public static final String Layer_CustomArtLayer5 = "CustomArtLayer-5";

    public static final String Layer_CustomArtLayer4 = "CustomArtLayer-4";

    public static final String Layer_CustomArtLayer3 = "CustomArtLayer-3";

    public static final String Layer_CustomArtLayer2 = "CustomArtLayer-2";

    public static final String Layer_CustomArtLayer1 = "CustomArtLayer-1";

    public static final String Layer_Moving_Objects = "Moving-Objects";

    public static final String Layer_LBox = "LBox";

    public static final String Layer_Image_Unit_Labels = "Image-Unit-Labels";

    public static final String Layer_Text_Unit_Labels = "Text-Unit-Labels";

    public static final String Layer_Image_Map_Labels = "Image-Map-Labels";

    public static final String Layer_Text_Map_Labels = "Text-Map-Labels";

    public static final String Layer_Units = "Units";

    public static final String Layer_Restrooms = "Restrooms";

    public static final String Layer_Elevators = "Elevators";

    public static final String Layer_Escalators = "Escalators";

    public static final String Layer_Stairs = "Stairs";

    public static final String Layer_Kiosks = "Kiosks";

    public static final String Layer_Amenity_Icons = "Amenities";

    public static final String Layer_Annotations = "Annotations";

    public static final String Layer_Interior_Parking_Lots = "Interior-ParkingLots";

    public static final String Layer_Path_Type_Icons = "Path-Types";

    public static final String Layer_Corridor = "Corridor-Indoor";

    public static final String Layer_Obstacles = "Obstacles";

    public static final String Layer_Streets_Major = "Streets-Major";

    public static final String Layer_Streets_Minor = "Streets-Minor";

    public static final String Layer_Streets_SmallAlleys = "Streets-SmallAlleys";

    public static final String Layer_Mall_Boundary = "Mall-Boundary";

    public static final String Layer_Parking_Lots = "Parking-Lots";

    public static final String Layer_Background = "Background";

    /**
     * There is one set per kind so each can be locked on its own. A HashSet ignores a second add
     * of an equal object, and its iteration order is unspecified.
     */
    private final HashSet<JIconDrawable> iconDrawables;
    private final HashSet<JBitmapDrawable> bitmapDrawables;
    private final HashSet<JShapeDrawable> shapeDrawables;
    private final HashSet<JTextDrawable> textDrawables;
    private final HashSet<JWayfindDrawable> wayfindDrawables;
    private final HashSet<View> views;
    private final HashSet<MovingObject> movingObjects;
    private final HashSet<JDrawable> customDrawables;
    /**
     * Assigned only in the constructor and never changed afterward.
     */
    private String layerName;
    private int zIndex;
    private boolean visible;
    private boolean interactive;

    /**
     * A new layer starts empty, at zIndex 0, visible and not interactive. The name is stored as
     * given, including null.
     */
    public MapLayer(String layerName) {
        this.layerName = layerName;
        this.iconDrawables = new HashSet<>();
        this.bitmapDrawables = new HashSet<>();
        this.shapeDrawables = new HashSet<>();
        this.textDrawables = new HashSet<>();
        this.wayfindDrawables = new HashSet<>();
        this.views = new HashSet<>();
        this.movingObjects = new HashSet<>();
        this.customDrawables = new HashSet<>();
        this.zIndex = 0;
        this.visible = true;
        this.interactive = false;
    }

    /**
     * Each private add helper locks only its own set; outside code reaches them through
     * addComponent.
     */
    private void addIconDrawable(JIconDrawable iconDrawable) {
        synchronized (iconDrawables) {
            this.iconDrawables.add(iconDrawable);
        }
    }

    private void addBitmapDrawable(JBitmapDrawable bitmapDrawable) {
        synchronized (bitmapDrawables) {
            this.bitmapDrawables.add(bitmapDrawable);
        }
    }

    private void addShapeDrawable(JShapeDrawable shapeDrawable) {
        synchronized (shapeDrawables) {
            this.shapeDrawables.add(shapeDrawable);
        }
    }

    private void addTextDrawable(JTextDrawable textDrawable) {
        synchronized (textDrawables) {
            this.textDrawables.add(textDrawable);
        }
    }

    private void addWayfindDrawable(JWayfindDrawable wayfindDrawable) {
        synchronized (wayfindDrawables) {
            this.wayfindDrawables.add(wayfindDrawable);
        }
    }

    private void addMovingObject(MovingObject movingObject) {
        synchronized (movingObjects) {
            this.movingObjects.add(movingObject);
        }
    }

    private void addView(View view) {
        synchronized (views) {
            this.views.add(view);
        }
    }

    private void addCustomDrawable(JDrawable customDrawable) {
        synchronized (customDrawables) {
            this.customDrawables.add(customDrawable);
        }
    }

    /**
     * Routes the object to the first matching set in this order. A type that matches several
     * checks goes only to the first one, e.g. an object that is both a JShapeDrawable and a
     * JDrawable lands in shapeDrawables, not customDrawables. The final JDrawable branch catches
     * any JDrawable not matched earlier. Null, or an object of an unmatched type, is dropped
     * silently.
     */
    public void addComponent(Object component) {
        if (component instanceof JShapeDrawable) {
            addShapeDrawable((JShapeDrawable) component);
        } else if (component instanceof JIconDrawable) {
            addIconDrawable((JIconDrawable) component);
        } else if (component instanceof JTextDrawable) {
            addTextDrawable((JTextDrawable) component);
        } else if (component instanceof JBitmapDrawable) {
            addBitmapDrawable((JBitmapDrawable) component);
        } else if (component instanceof JWayfindDrawable) {
            addWayfindDrawable((JWayfindDrawable) component);
        } else if (component instanceof MovingObject) {
            addMovingObject((MovingObject) component);
        } else if (component instanceof View) {
            addView((View) component);
        } else if (component instanceof JDrawable) {
            addCustomDrawable((JDrawable) component);
        }
        // Requested on every call, even when nothing was added or the object was already present.
        JController.addBufferToRedraw();
    }

    /**
     * Removing an object that is not in the set leaves the set unchanged.
     */
    private void removeIconDrawable(JIconDrawable iconDrawable) {
        synchronized (iconDrawables) {
            this.iconDrawables.remove(iconDrawable);
        }
    }

    private void removeBitmapDrawable(JBitmapDrawable bitmapDrawable) {
        synchronized (bitmapDrawables) {
            this.bitmapDrawables.remove(bitmapDrawable);
        }
    }

    private void removeShapeDrawable(JShapeDrawable shapeDrawable) {
        synchronized (shapeDrawables) {
            this.shapeDrawables.remove(shapeDrawable);
        }
    }

    private void removeTextDrawable(JTextDrawable textDrawable) {
        synchronized (textDrawables) {
            this.textDrawables.remove(textDrawable);
        }
    }

    private void removeWayfindDrawable(JWayfindDrawable wayfindDrawable) {
        synchronized (wayfindDrawables) {
            this.wayfindDrawables.remove(wayfindDrawable);
        }
    }

    private void removeMovingObject(MovingObject movingObject) {
        synchronized (movingObjects) {
            this.movingObjects.remove(movingObject);
        }
    }

    private void removeView(View view) {
        synchronized (views) {
            views.remove(view);
        }
    }

    private void removeCustomDrawable(JDrawable customDrawable) {
        synchronized (customDrawables) {
            this.customDrawables.remove(customDrawable);
        }
    }

    /**
     * Must take the same branch as addComponent to find the object again. The instanceof order
     * mirrors that method, so the two chains have to stay in step when a kind is added.
     */
    public void removeComponent(Object component) {
        if (component instanceof JShapeDrawable) {
            removeShapeDrawable((JShapeDrawable) component);
        } else if (component instanceof JIconDrawable) {
            removeIconDrawable((JIconDrawable) component);
        } else if (component instanceof JTextDrawable) {
            removeTextDrawable((JTextDrawable) component);
        } else if (component instanceof JBitmapDrawable) {
            removeBitmapDrawable((JBitmapDrawable) component);
        } else if (component instanceof JWayfindDrawable) {
            removeWayfindDrawable((JWayfindDrawable) component);
        } else if (component instanceof MovingObject) {
            removeMovingObject((MovingObject) component);
        } else if (component instanceof View) {
            removeView((View) component);
        } else if (component instanceof JDrawable) {
            removeCustomDrawable((JDrawable) component);
        }
        // Requested even when the object was not found or was null.
        JController.addBufferToRedraw();
    }

    /**
     * Clears the sets one after another, each under its own lock, not atomically across them. A
     * reader on another thread may briefly see some sets emptied and others not. One redraw is
     * requested at the end.
     */
    public void clearAll() {
        synchronized (iconDrawables) {
            this.iconDrawables.clear();
        }
        synchronized (bitmapDrawables) {
            this.bitmapDrawables.clear();
        }
        synchronized (shapeDrawables) {
            this.shapeDrawables.clear();
        }
        synchronized (textDrawables) {
            this.textDrawables.clear();
        }
        synchronized (wayfindDrawables) {
            this.wayfindDrawables.clear();
        }
        synchronized (movingObjects) {
            this.movingObjects.clear();
        }
        synchronized (views) {
            this.views.clear();
        }
        synchronized (customDrawables) {
            this.customDrawables.clear();
        }
        JController.addBufferToRedraw();
    }

    public void clearIconDrawables() {
        synchronized (iconDrawables) {
            this.iconDrawables.clear();
        }
        JController.addBufferToRedraw();
    }

    public void clearBitmapDrawables() {
        synchronized (bitmapDrawables) {
            this.bitmapDrawables.clear();
        }
        JController.addBufferToRedraw();
    }

    /**
     * Empties the set without calling JController.addBufferToRedraw, as clearWayfindDrawables also
     * does.
     */
    public void clearShapeDrawables() {
        synchronized (shapeDrawables) {
            this.shapeDrawables.clear();
        }
    }

    public void clearTextDrawables() {
        synchronized (textDrawables) {
            this.textDrawables.clear();
        }
        JController.addBufferToRedraw();
    }

    public void clearWayfindDrawables() {
        synchronized (wayfindDrawables) {
            this.wayfindDrawables.clear();
        }
    }

    public void clearMovingObjects() {
        synchronized (movingObjects) {
            this.movingObjects.clear();
        }
        JController.addBufferToRedraw();
    }

    public void clearViews() {
        synchronized (views) {
            this.views.clear();
        }
        JController.addBufferToRedraw();
    }

    public void clearCustomDrawables() {
        synchronized (customDrawables) {
            this.customDrawables.clear();
        }
        JController.addBufferToRedraw();
    }

    public String getLayerName() {
        return layerName;
    }

    /**
     * Returns a new array copied while the set's lock is held, sized from that same locked set.
     * Later adds or removes do not change the returned array, and an empty layer gives a
     * zero-length array. The other array getters below work the same way.
     */
    public JIconDrawable[] getIconDrawables() {
        synchronized (iconDrawables) {
            return this.iconDrawables.toArray(new JIconDrawable[this.iconDrawables.size()]);
        }
    }

    public JBitmapDrawable[] getBitmapDrawables() {
        synchronized (bitmapDrawables) {
            return this.bitmapDrawables.toArray(new JBitmapDrawable[this.bitmapDrawables.size()]);
        }
    }

    public JShapeDrawable[] getShapeDrawables() {
        synchronized (shapeDrawables) {
            return this.shapeDrawables.toArray(new JShapeDrawable[this.shapeDrawables.size()]);
        }
    }

    public JTextDrawable[] getTextDrawables() {
        synchronized (textDrawables) {
            return this.textDrawables.toArray(new JTextDrawable[this.textDrawables.size()]);
        }
    }

    public JWayfindDrawable[] getWayfindDrawables() {
        synchronized (wayfindDrawables) {
            return this.wayfindDrawables.toArray(new JWayfindDrawable[this.wayfindDrawables.size()]);
        }
    }

    public View[] getViews() {
        synchronized (views) {
            return this.views.toArray(new View[this.views.size()]);
        }
    }

    /**
     * Returns the set itself, not a copy, so the caller sees later changes and can modify the
     * layer's contents directly. The lock is held only while the reference is read.
     */
    public HashSet<MovingObject> getMovingObjects() {
        synchronized (movingObjects) {
            return movingObjects;
        }
    }

    /**
     * Like getMovingObjects, this hands out the live set rather than a snapshot.
     */
    public HashSet<JDrawable> getCustomDrawables() {
        synchronized (customDrawables) {
            return customDrawables;
        }
    }

    /**
     * Defaults to true in the constructor; nothing in this class reads it.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Stored as given, negatives included; nothing in this class orders layers by it.
     */
    public int getzIndex() {
        return zIndex;
    }

    public void setzIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Defaults to false in the constructor.
     */
    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
}
