/*
 * Plain data holder for a style configuration: per-layer map styles, one path style, amenity and
 * path-type fill lists, a label font, UI kit control styles and a colour scheme string array.
 * Nothing here parses or validates; colours and font families are kept as strings, and every field
 * is public. Boxed fields such as Float opacity stay null when unset, while primitive ones such as
 * float strokeWidth default to 0, so only the boxed ones distinguish absent from zero. The nested
 * classes are inner, not static, so outside code needs an enclosing instance, as in config.new
 * MapStyle().
 */
package com.zentario.jmapandroidsdk.styles;

public class JStyleConfig {
    public MapStyle[] mapStyle;
    public PathStyle pathStyle;
    public AmenityStyle[] amenityStyle;
    public LabelStyle labelStyle;
    public PathTypeStyle[] pathTypeStyle;
    public UiKitStyle uiKitStyle;
    public String[] colorScheme;

    /**
     * Groups styles for the on-map controls; each control reuses the shared inactive and active
     * fill and font types declared here.
     */
    public class UiKitStyle {
        public Default defaultStyle;
        public Search search;
        public Compass compass;
        public FloorSelector floorSelector;
        public Popup popup;

        public class InactiveStyle {
            public String fill;
            public Float opacity;
        }

        public class ActiveStyle {
            public String fill;
            public Float opacity;
        }

        public class ActiveFont {
            public String fill;
            public String fontFamily;
        }

        public class InactiveFont {
            public String fill;
            public String fontFamily;
        }

        public class Default {
            public InactiveStyle inactiveStyle;
            public ActiveStyle activeStyle;
            public ActiveFont activeFont;
            public InactiveFont inactiveFont;
            /**
             * Left null when no padding is given; this one is float[] while Search and Compass use
             * Float[].
             */
            public float[] padding = null;
        }

        public class Search {
            public InactiveStyle inactiveStyle;
            public ActiveStyle activeStyle;
            public ActiveFont activeFont;
            public InactiveFont inactiveFont;
            public Float[] position = null;
            public Float[] padding = null;
        }

        public class Compass {
            public Float[] padding = null;
            public int[] position = null;
            public float width;
            public float height;
        }

        public class FloorSelector {
            public InactiveStyle inactiveStyle;
            public ActiveStyle activeStyle;
            public ActiveFont activeFont;
            public InactiveFont inactiveFont;
            public float[] padding = null;
            public int[] position = null;
            /**
             * maxHeight defaults to 0 and vertical to false when not set.
             */
            public float maxHeight;
            public boolean vertical;
        }

        public class Popup {
            public PopupStyle popupStyle;
            public TitleTextFont titleTextFont;
            public SubTextFont subTextFont;
            /**
             * Defaults to false when not set.
             */
            public boolean showActionButton;
            public ActionButtonStyle actionButtonStyle;
            public ActionButtonTextFont actionButtonTextFont;

            public class PopupStyle {
                public String fill;
                public Float opacity;
            }

            public class TitleTextFont {
                public String fill;
                public String fontFamily;
            }

            public class SubTextFont {
                public String fill;
                public String fontFamily;
            }

            public class ActionButtonStyle {
                public String fill;
                public Float opacity;
            }

            public class ActionButtonTextFont {
                public String fill;
                public String fontFamily;
            }
        }
    }

    public class PathStyle {
        public String stroke;
        /**
         * Primitive, so an absent width reads as 0 rather than null.
         */
        public float strokeWidth;

        public String getStroke() {
            return stroke;
        }

        public void setStroke(String stroke) {
            this.stroke = stroke;
        }
    }

    public class LabelStyle {
        public String fill;
        public String fontFamily;
    }

    public class MapStyle {
        public String layerName;
        public String fill;
        /**
         * Boxed, so each of these is null when the configuration omits it.
         */
        public Float opacity;
        public String stroke;
        public Float strokeWidth;
        public Float strokeOpacity;
        public String strokeLineJoin;
        public Integer strokeMiterLimit;

        public MapStyle() {
        }

        /**
         * Two MapStyle objects are equal when their layerName matches ignoring case, whatever
         * their fill or stroke; for example, "Walls" equals "walls". The getClass test keeps
         * subclasses from ever equalling a MapStyle, and a null layerName on this object throws
         * NullPointerException.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            MapStyle other = (MapStyle) obj;
            return layerName.equalsIgnoreCase(other.layerName);
        }

        @Override
        public int hashCode() {
            return layerName.hashCode();
        }
    }

    public class AmenityStyle {
        public String layerName;
        public String fill;

        public AmenityStyle() {
        }

        /**
         * Same rule as MapStyle.equals: layerName alone, ignoring case.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            AmenityStyle other = (AmenityStyle) obj;
            return layerName.equalsIgnoreCase(other.layerName);
        }

        /**
         * Throws NullPointerException when layerName is null.
         */
        @Override
        public int hashCode() {
            return layerName.hashCode();
        }
    }

    public class PathTypeStyle {
        public String layerName;
        public String fill;

        public String getFill() {
            return fill;
        }

        public void setFill(String fill) {
            this.fill = fill;
        }

        public PathTypeStyle() {
        }

        /**
         * Same rule as MapStyle.equals: layerName alone, ignoring case.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            PathTypeStyle other = (PathTypeStyle) obj;
            return layerName.equalsIgnoreCase(other.layerName);
        }

        @Override
        public int hashCode() {
            return layerName.hashCode();
        }
    }
}
