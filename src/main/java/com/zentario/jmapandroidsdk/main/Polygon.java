package com.zentario.jmapandroidsdk.main;

import android.graphics.Path;

/**
 * The Polygon class is used to represent a polygon with N number of vertices
 */
public class Polygon {

    private PointD[] vertices;
    /**
     * Set only in the constructor. contains loops this many times, so an array given to
     * setVertices needs at least as many entries.
     */
    private int vertexCount;
    private Path polygonPath;

    /**
     * Polygon constructor, initializes parameters and builds the actual polygon
     *
     * @param verticesArray Vertices array.
     */
    Polygon(PointD[] verticesArray) {
        vertices = verticesArray;
        // A null array throws NullPointerException here.
        vertexCount = verticesArray.length;
        buildPath();
    }

    //Builds android graphics Path used for easier rendering
    private void buildPath() {
        polygonPath = new Path();
        boolean first = true;
        for (final PointD vertex : vertices) {
            if (first) {
                polygonPath.moveTo((float) vertex.x,(float) vertex.y);
                first = false;
            } else {
                polygonPath.lineTo((float) vertex.x, (float) vertex.y);
            }
        }
        // close adds the edge from the last vertex back to the first. An empty array gives an
        // empty path.
        polygonPath.close();
    }
    /**
     * Checks if a point is contained in a polygon
     *
     * @param x The X value of the PointD to test
     * @param y The Y value of the PointD to test
     * @return returns false if the element does not contain the point, true otherwise
     */
    public boolean contains(float x, float y) {
        boolean isWithin = false;
        int i; // Index of a vertex in the polygon
        int j; // Index of vertices adjacent to i
        // j starts at the last vertex and trails i, so the closing edge from last to first is
        // tested too.
        for (i = 0, j = vertexCount - 1; i < vertexCount; j = i++) {
            // Even-odd rule: each edge that straddles y and crosses left of x flips the result.
            // The straddle test guarantees the two y values differ, so the division is never by
            // zero. Example: square (0,0),(10,0),(10,10),(0,10) and point (5,5). Only the x=0 edge
            // counts, giving one flip, so the point is inside.
            if (((vertices[i].y<y && vertices[j].y>=y) || (vertices[j].y<y && vertices[i].y>=y)) && (vertices[i].x+(y-vertices[i].y)/(vertices[j].y-vertices[i].y)*(vertices[j].x-vertices[i].x)<x)) {
                isWithin =! isWithin;
            }
        }
        return isWithin;
    }

    // Getters and setters
    public PointD[] getVertices() {
        return vertices;
    }

    public void setVertices(PointD[] vertices) {
        this.vertices = vertices;
    }

    public Path getPolygonPath() {
        return polygonPath;
    }

    public void setPolygonPath(Path polygonPath) {
        this.polygonPath = polygonPath;
    }

    // Area of the first n vertices by the shoelace formula.
    double computeArea(PointD[] p, int n) {
        // Uses its arguments, not the instance fields, and needs n <= p.length. Example: the same
        // square gives 0+0+100+100 = 200, halved to 100. abs makes the winding order irrelevant.
        double A = 0.0;
        for(int i = 0, j = n-1; i < n; j = i++) {
            A += p[j].x * p[i].y - p[i].x * p[j].y;
        }
        return Math.abs(A / 2.0);
    }
}
