/*
 * Keeps named chart elements and maps their data coordinates to pixels. The elements are
 * line-segment polygons drawn on a Canvas, text labels drawn with a Paint, and TextView overlays
 * placed over the canvas. Polygon points can widen the data bounds, and layout turns those bounds
 * and the viewport fractions into a scale and translation (pixel = scale * value + translate) that
 * every draw and reposition step reuses. draw runs layout, then the axes, overlays, polygons and
 * labels in that order, guarded by needsLayout. Visibility is set per element name, directly or
 * through slash-separated command strings, and is forced off whenever
 * MathUtils.containsString(tag, tags) is true for an element.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Plot {
    /**
     * Holds the last value given to the constructor or setTextEnabled; setTextEnabled pushes it to
     * every HTML overlay.
     */
    public  boolean textVisible = true;
    public String name;

    /**
     * Element maps keyed by name. Each polygon's and overlay's tag is its own name, while a text
     * label's tag is the name of the overlay it belongs to.
     */
    public HashMap< String, PlotPolygon > polygons = new HashMap<String, PlotPolygon>();
    public   HashMap< String, HtmlLabel > htmlLabels = new HashMap<String, HtmlLabel>();
    public HashMap< String, PlotLabel > labels = new HashMap<String, PlotLabel>();

    /**
     * Maps insertion index (from 0) to name, giving drawPolygons and the visibility loops a fixed
     * order that the HashMaps lack. Adding a name again adds a second index that points at the
     * replacing element.
     */
    public HashMap<Integer, String> polygonNames = new HashMap<Integer, String>();
    public    HashMap<Integer, String> htmlNames = new HashMap<Integer, String>();
    public   HashMap<Integer, String> labelNames = new HashMap<Integer, String>();

    /**
     * draw proceeds only while this is true. It is cleared during a draw and set again only after
     * a completed one, so a draw skipped for a null or small canvas leaves it false until
     * markDirty.
     */
    public boolean needsLayout = true;

    /**
     * Inset in pixels between the viewport edge and the plotted area: index 0 is horizontal, index
     * 1 is vertical.
     */
    int padding[];
    /**
     * Viewport edges as fractions of the canvas width and height; layout multiplies them by the
     * canvas size.
     */
    float viewLeft = 0.0f;
    float viewRight = 1.0f;
    float viewBottom = 0.0f;
    float viewTop = 1.0f;

    /**
     * Pixel edges of the plotted area, set by layout. With the default viewport, bottom is the
     * larger y because canvas y grows downward.
     */
    int left = 0;
    int right = 10;
    int bottom = 0;
    int top = 10;

    /**
     * Pixels per data unit. With the default viewport scaleY comes out negative, so larger values
     * are drawn higher.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    /**
     * Pixel position of data value 0 on each axis.
     */
    float translateX = 0.0f;
    float translateY = 0.0f;

    /**
     * Data bounds. resetBounds sets them to ±100000 sentinels; expandBounds overwrites them, and
     * layout replaces any still untouched with 0 or 1.
     */
    float minX;
    float maxX;
    float minY;
    float maxY;

    /**
     * Pen for the axis frame.
     */
    Paint paint;

    boolean showAxes = true;
    /**
     * Tags that are hidden regardless of the requested visibility; setTags replaces them.
     */
    String[] tags = {""};

    /**
     * Blocks draw until markDirty sets the flag again.
     */
    public void disableLayout( ) {
        needsLayout = false;
    }

    /**
     * TextView overlay placed over the canvas at a data position; its size is measured once, at
     * construction.
     */
    public class HtmlLabel {

        public TextView view;
        /**
         * Data x, data y and rotation in degrees; setRotation replaces the array.
         */
        public float[] position;
        String tag;
        private boolean visible = false;
        /**
         * Pixel shift added after the position is mapped, taken from the alignment fractions times
         * the measured size.
         */
        float[] anchor;

        float width;
        float height;

        /**
         * Multipliers on the measured size; height gets 30 percent extra room.
         */
        float widthFactor = 1.0f;
        float heightFactor = 1.3f;

        public HtmlLabel( String tag, String html, Context activityContext, Paint pen, float textScale, float[] capturedAnchor ) {
            this.position = new float[]{0, 0, 0};
            this.tag = tag;

            view = new TextView( activityContext );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            view.setLayoutParams(params);
            view.setText(Html.fromHtml(html));

            view.setPivotX(0.0f);
            view.setPivotY(0.0f);
            view.setRotation( position[2] );

            view.setTextColor( pen.getColor( ) );

            // measure(0, 0) is an unspecified measure spec, so this gives the natural size.
            // textScale is applied only afterwards, so the size reflects the default text size.
            view.measure( 0, 0 );
            width = widthFactor * view.getMeasuredWidth( );
            height = heightFactor * view.getMeasuredHeight( );

            // Example: measured 200x40 with capturedAnchor {-0.5, 1} gives width 200, height 52
            // and anchor {-100, -52}.
            anchor = new float[]{ capturedAnchor[ 0 ]*width, -capturedAnchor[ 1 ]*height };

            view.setHeight( (int) height );
            // visible is still false here, so every overlay starts hidden.
            this.setVisible( this.visible );

            if ( textScale > 0 ) {
                view.setTextSize( textScale );
            }
        }

        /**
         * Hidden views are skipped, so a label shown later keeps its old pixel place until the
         * next positionHtml.
         */
        public void reposition( ) {
            if ( view.getVisibility() == View.INVISIBLE ) {
                return;
            }
            // Uses the plot's scale, not this label's own size factors
            view.setX( Plot.this.scaleX * position[0] + translateX + anchor[ 0 ] );
            view.setY( Plot.this.scaleY * position[1] + translateY + anchor[ 1 ] );

        }

        /**
         * A tag match forces hidden even when val is true. INVISIBLE keeps the view's space in its
         * parent.
         */
        public void setVisible( boolean val ) {
            if ( MathUtils.containsString(tag, tags) ) {
                val = false;
            }
            this.visible = val;
            if ( val ) {view.setVisibility(View.VISIBLE);}
            if ( !val ) {view.setVisibility(View.INVISIBLE);}
        }

        /**
         * The same x and y act as the data position used by reposition and as the rotation pivot
         * in the view's own pixel coordinates.
         */
        public void setRotation( float[] rotation ) {
            this.position = new float[]{ rotation[0], rotation[1], rotation[2] };
            view.setPivotX( rotation[0] );
            view.setPivotY( rotation[1] );
            view.setRotation( rotation[2] );

        }

    }

    /**
     * Text drawn straight onto the canvas at an overlay's data position, shifted by pixel offsets
     * and by fractions of the canvas size.
     */
    public class PlotLabel {

        public String text = "";
        float[] position = { 0.0f, 0.0f, 0.0f };
        float[] offset = { 0.0f, 0.0f };
        float[] fraction = { 0.0f, 0.0f };
        public Paint paint = null;
        String tag = "";
        float textScale = 0.0f;
        boolean visible = false;

        /**
         * Sets the text size on the given pen itself, so any other user of that Paint sees the
         * change.
         */
        public PlotLabel( String name, String tag, Paint pen, float textScale, float[] offset ) {
            this.position = new float[]{ this.position[0], this.position[1], this.position[2] };
            this.tag = tag;
            this.paint = pen;
            paint.setTextSize( textScale );
            this.offset = new float[]{ offset[0], offset[1] };

        }

        public void setText( String text, float[] position ) {
            this.text = text;
            this.position = new float[]{ position[0], position[1], position[2] };
        }

        /**
         * The text argument is only measured at textSize, to widen offset[0] by textScale times
         * its width; setText sets what is drawn. Example: textScale 0.5, a text 80 px wide and
         * offset {4, 0} give offset {44, 0}.
         */
        public void setLayout( String text, float[] fraction, float[] offset, float textScale, float textSize, boolean visible ) {
            this.textScale = textScale;
            this.setVisible( visible );
            paint.setTextSize( textSize );
            this.offset = new float[]{ textScale*paint.measureText( text ) + offset[0], offset[1] };
            this.fraction = new float[]{ fraction[0], fraction[1] };

        }

        /**
         * A tag match forces hidden even when val is true.
         */
        public void setVisible( boolean val ) {
            if ( MathUtils.containsString(tag, tags) ) {
                val = false;
            }
            this.visible = val;

        }

    }

    /**
     * Set of independent line segments, one per row of points as {x0, y0, x1, y1}.
     */
    public class PlotPolygon {

        public float[][] points = { {0.0f, 0.0f, 0.0f, 0.0f } };
        boolean visible = false;
        String tag;
        Paint paint;
        /**
         * Width in data units; zero or below leaves the pen's stroke width untouched.
         */
        float lineWidth = -1.0f;

        public PlotPolygon( String tag, Paint pen, float lineWidth ) {
            this.tag = tag;
            this.paint = pen;
            this.lineWidth = lineWidth;

        }

        public PlotPolygon( String tag, Paint pen ) {
            this.tag = tag;
            this.paint = pen;

        }

        /**
         * pIndex must be a valid row of points.
         */
        public float valueAt(int pIndex) {
            return MathUtils.distanceOfPoints( points[ pIndex ] );
        }


        public void setVisible( boolean val ) {
            if ( MathUtils.containsString(tag, tags) ) {
                val = false;
            }
            this.visible = val;

        }

        /**
         * Bounds are widened before the array is stored. The caller's array is kept, not copied.
         */
        public void setPoints( float[][] points, boolean modifyBounds ) {
            if ( modifyBounds ) {
                expandBounds( points );
            }
            this.points = points;
        }

    }

    /**
     * Copies the first two padding values and starts with sentinel bounds.
     */
    public Plot( String s, int[] capturedPadding, boolean capturedShowAxes, boolean capturedTextVisible, Paint capturedPaint ) {
        padding = new int[]{capturedPadding[0], capturedPadding[1]};

        name = s;

        paint = capturedPaint;
        showAxes = capturedShowAxes;
        textVisible = capturedTextVisible;

        resetBounds( );

    }

    public void resetBounds( ) {
        minX = 100000.0f;
        maxX = -100000.0f;
        minY = 100000.0f;
        maxY = -100000.0f;

    }

    /**
     * Processes slash-separated words from left to right. on/1 and off/0 switch the mode for the
     * names that follow, and the mode starts as on. The all* words act at once without changing
     * the mode. Any other word sets the current mode on the element of that name in each of the
     * three maps, and unknown names are ignored. Example: "off/grid/axis/on/title" hides grid and
     * axis and shows title.
     */
    public void applyCommands( String commandString ) {
        String commands[] = MathUtils.stripSpaces( commandString ).split( "/" );
        boolean visibility = true;

        for ( int i = 0; i < commands.length; i++ ) {
            String cmd = commands[ i ];

            if ( cmd.equals( "on" ) || cmd.equals( "1" ) ) {
                visibility = true;
                continue;
            }

            if ( cmd.equals( "off" ) || cmd.equals( "0" ) ) {
                visibility = false;
                continue;
            }

            if ( cmd.equals( "allOn" ) ) {
                this.setAllVisible( true );
                continue;
            }
            if ( cmd.equals( "allOff" ) ) {
                this.setAllVisible( false );
                continue;
            }

            if ( cmd.equals( "allLabelsOn" ) ) {
                this.setHtmlVisibility( true );
                continue;
            }
            if ( cmd.equals( "allLabelsOff" ) ) {
                this.setHtmlVisibility( false );
                continue;
            }

            if ( cmd.equals( "allPolygonsOn" ) ) {
                this.setPolygonsVisible( true );
                continue;
            }
            if ( cmd.equals( "allPolygonsOff" ) ) {
                this.setPolygonsVisible( false );
                continue;
            }

            if ( cmd.equals( "allTextOn" ) ) {
                this.setLabelsVisible( true );
                continue;
            }
            if ( cmd.equals( "allTextOff" ) ) {
                this.setLabelsVisible( false );
                continue;
            }




            // One name can match an overlay, a polygon and a label at the same time; each match is
            // set.
            if ( this.htmlLabels.containsKey( cmd ) ) {
                this.htmlLabels.get( cmd ).setVisible( visibility );
            }

            if ( this.polygons.containsKey( cmd ) ) {
                this.polygons.get( cmd ).setVisible( visibility );
            }

            if ( this.labels.containsKey( cmd ) ) {
                this.labels.get( cmd ).setVisible( visibility );
            }

        }

    }

    public void setAllVisible( boolean val ) {
        setPolygonsVisible( val );
        setHtmlVisibility( val );
        setLabelsVisible( val );

    }

    /**
     * An unknown name shows a toast and still returns null.
     */
    public PlotPolygon getPolygon( String name ) {
        if ( !polygons.containsKey( name ) ) {
            MathUtils.showToast( "error: getPolygon => name  <" + name + "> not defined" );
        }
        return polygons.get( name );
    }

    /**
     * x adds textScale times the text width, plus fraction[0] of the canvas width, to the mapped
     * position and offset; y subtracts fraction[1] of the canvas height. Example: scaleX 98,
     * translateX 10, x 2, offset 44, text 80 wide at textScale 0.5 and fraction 0.1 of 1000 give
     * 10+196+44+40+100 = 390.
     */
    private void drawLabel( Canvas canvas, PlotLabel label ) {
        if ( !label.visible ) {return;}
        int textX = (int) (label.textScale * label.paint.measureText( label.text )) + (int) (label.fraction[ 0 ] * canvas.getWidth());
        int textY = -(int) (label.fraction[ 1 ] * canvas.getHeight() );
        canvas.drawText( label.text, (int) (scaleX*label.position[ 0 ] + translateX + label.offset[ 0 ] + textX),
                (int) (scaleY*label.position[ 1 ] + translateY  + label.offset[ 1 ]  + textY), label.paint );

    }

    /**
     * Must run after layout so overlays use the current scale and translation.
     */
    public void positionHtml( ) {
        Iterator it = htmlLabels.entrySet().iterator( );
        while ( it.hasNext() ) {
            Map.Entry pair = (Map.Entry)it.next();
            HtmlLabel htmlLabel = (HtmlLabel) pair.getValue();
            htmlLabel.reposition( );
        }

    }

    /**
     * The stroke width scales with scaleX and is set on the polygon's pen in place. Coordinates
     * are truncated to whole pixels.
     */
    private void drawPolygon( Canvas canvas, PlotPolygon polygon ) {
        if ( !polygon.visible ) {return;}

        if ( polygon.lineWidth > 0.0f ) {
            polygon.paint.setStrokeWidth( scaleX*polygon.lineWidth );
        }

        for ( int i = 0; i < polygon.points.length; i++ ) {
            int x0 = (int) (scaleX*polygon.points[ i ][ 0 ] + translateX);
            int y0 = (int) (scaleY*polygon.points[ i ][ 1 ] + translateY);
            int x1 = (int) (scaleX*polygon.points[ i ][ 2 ] + translateX);
            int y1 = (int) (scaleY*polygon.points[ i ][ 3 ] + translateY);
            canvas.drawLine( x0, y0, x1, y1, polygon.paint );

        }

    }

    /**
     * Follows HashMap iteration order, so overlapping labels have no fixed stacking.
     */
    public void drawLabels( Canvas canvas ) {
        Iterator it = labels.entrySet().iterator( );
        while ( it.hasNext() ) {
            Map.Entry pair = (Map.Entry) it.next();
            PlotLabel label = (PlotLabel) pair.getValue();
            drawLabel( canvas, label );
        }

    }

    /**
     * Draws in insertion order, so later polygons paint over earlier ones.
     */
    public void drawPolygons(Canvas canvas) {
        for ( int i = 0; i < polygonNames.size(); i++ ) {
            PlotPolygon polygon = polygons.get( polygonNames.get( i ) );
            this.drawPolygon( canvas, polygon );
        }

    }

    /**
     * Does nothing unless the overlay exists. The label takes the overlay's text size and sits to
     * its right: offset x = anchor x + width, offset y = anchor y + text size.
     */
    public void addLabel( String labelName, String htmlName, Paint pen ) {
        if ( !htmlLabels.containsKey( htmlName ) ) {
            return;
        }

        HtmlLabel htmlLabel = htmlLabels.get( htmlName );
        float textScale = htmlLabel.view.getTextSize();
        float[] labelOffset = new float[]{ htmlLabel.anchor[ 0 ] + htmlLabel.width, htmlLabel.anchor[ 1 ] + textScale };

        labelNames.put( labelNames.size(), labelName );
        labels.put( labelName, new PlotLabel( labelName, htmlName, pen, textScale, labelOffset ) );

    }

    public void addPolygonWithWidth( String pName, Paint pen, float lineWidth ) {
        polygonNames.put( polygonNames.size( ), pName );
        polygons.put( pName, new PlotPolygon( pName, pen, lineWidth ) );

    }

    public void addPolygon( String pName, Paint pen  ) {
        polygonNames.put( polygonNames.size( ), pName );
        polygons.put( pName, new PlotPolygon( pName, pen ) );

    }

    /**
     * needsLayout is cleared first, so any call made while this one runs returns at once. layout
     * comes before the drawing steps because each of them reads the scale and translation it sets.
     * A canvas of 100 px or less in either dimension is skipped.
     */
    public void draw( Canvas canvas, boolean maximize ) {
        if ( !this.needsLayout ) {return;}

        this.needsLayout = false;

        if ( canvas == null ) {

            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if ( width <= 100 ) {
            return;
        }

        if ( height <= 100 ) {
            return;
        }

        this.layout( width, height, maximize );

        this.drawAxes( canvas );
        this.positionHtml( );
        this.drawPolygons(canvas);

        this.drawLabels( canvas );

        this.needsLayout = true;

    }

    /**
     * Adding the padding back undoes layout's inset, so the frame sits on the unpadded viewport
     * edges while data maps into the inset area.
     */
    public void drawAxes( Canvas canvas ) {
        if ( !showAxes ) {return;}

        canvas.drawLine( left-padding[ 0 ],  bottom+padding[ 1 ], right+padding[ 0 ],     bottom+padding[ 1 ], paint ); //bottom
        canvas.drawLine( right+padding[ 0 ], bottom+padding[ 1 ], right+padding[ 0 ],     top-padding[ 1 ],    paint ); //right
        canvas.drawLine( right+padding[ 0 ], top-padding[ 1 ],    left-padding[ 0 ],           top-padding[ 1 ],    paint ); //top
        canvas.drawLine( left-padding[ 0 ],           top-padding[ 1 ],    left-padding[ 0 ],  bottom+padding[ 1 ], paint ); //left

    }

    /**
     * fullBounds true lets each axis stretch to fill. false uses the smaller magnitude on both
     * axes, keeping each sign, so one data unit spans the same pixels each way. Example: 1000x800
     * canvas, padding {10, 20}, default viewport, x 0..10, y 0..5 gives left 10, right 990, bottom
     * 780, top 20. scaleX is 98, and scaleY goes from -152 to -98. translate is (10, 780), so y 5
     * lands at pixel 290.
     */
    public void layout( int width, int height, boolean fullBounds ) {
        if ( minX == 100000.0f ) {
            minX = 0.0f;
        }

        if ( maxX == -100000.0f ) {
            maxX = 1.0f;
        }

        if ( minY == 100000.0f ) {
            minY = 0.0f;
        }

        if ( maxY == -100000.0f ) {
            maxY = 1.0f;
        }

        this.left = (int) (viewLeft*width) + padding[ 0 ];
        this.right = (int) (viewRight*width) - padding[ 0 ];
        this.bottom = (int) (viewTop*height) - padding[ 1 ];
        this.top = (int) (viewBottom * height) + padding[ 1 ];

        float deltaX = maxX - minX;
        // Equal bounds (for example, every x at 3) use a span of 1 so the scale has no division by
        // zero.
        if ( deltaX == 0 ) {
            deltaX = 1.0f;
        }

        float deltaY = maxY - minY;
        if ( deltaY == 0 ) {
            deltaY = 1.0f;
        }

        this.scaleX = (float) (right - left) / deltaX;
        this.scaleY = (float) (top - bottom) / deltaY;

        float preventDistortion = 1.0f;

        if ( !fullBounds ) {

            if (Math.abs(scaleX) <= Math.abs(scaleY)) {
                this.scaleX = Math.abs(scaleX) * Math.signum(scaleX);
                this.scaleY = preventDistortion * Math.abs(scaleX) * Math.signum(scaleY);
            }

            // After the first branch both magnitudes are equal, so this branch cannot also fire.
            if (Math.abs(scaleY) < Math.abs(scaleX)) {
                this.scaleX = Math.abs(scaleY) * Math.signum(scaleX);
                this.scaleY = preventDistortion * Math.abs(scaleY) * Math.signum(scaleY);
            }
        }

        // Chosen so that minX maps to left and minY maps to bottom.
        this.translateX = (float) left - scaleX*minX;
        this.translateY = (float) bottom - scaleY*minY;

    }


    /**
     * Walks overlays in insertion order; every index below size must name an existing overlay.
     */
    public void setHtmlVisibility( boolean value ) {
        for ( int i = 0; i < this.htmlNames.size(); i++ ) {
            HtmlLabel label = this.htmlLabels.get( this.htmlNames.get( i ) );
            label.setVisible( value );
        }

    }

    public void setLabelsVisible( boolean value ) {
        Iterator it = labels.entrySet().iterator( );
        while ( it.hasNext() ) {
            Map.Entry pair = (Map.Entry) it.next();
            PlotLabel label = (PlotLabel) pair.getValue();
            label.setVisible( value );
        }

    }

    public void setPolygonsVisible(boolean value) {
        for ( int i = 0; i < this.polygonNames.size(); i++ ) {
            PlotPolygon polygon = this.polygons.get( this.polygonNames.get( i ) );
            polygon.setVisible( value );
        }

    }

    /**
     * Order is left, right, bottom, top, each a fraction of the canvas.
     */
    public void setViewport( float[] fourValues ) {
        viewLeft   = fourValues[ 0 ];
        viewRight  = fourValues[ 1 ];
        viewBottom = fourValues[ 2 ];
        viewTop    = fourValues[ 3 ];

    }

    /**
     * Only stored; elements consult it the next time their setVisible runs.
     */
    public void setTags( String listOfTags ) {
        tags = listOfTags.split( "/" );

    }

    /**
     * A string other than true or false keeps the current value but still reapplies it to every
     * overlay.
     */
    public void setTextEnabled( String str ) {
        if ( str.equals( "true" ) ) {
            textVisible = true;
        }
        if ( str.equals( "false" ) ) {
            textVisible = false;
        }

        this.applyHtmlVisibility( textVisible );

    }

    private void applyHtmlVisibility( boolean val ) {
        Iterator it = htmlLabels.entrySet().iterator( );
        while ( it.hasNext() ) {
            Map.Entry pair = (Map.Entry) it.next();
            HtmlLabel label = (HtmlLabel) pair.getValue();
            label.setVisible( val );
        }

    }

    /**
     * Input order is minX, minY, maxX, maxY.
     */
    public void setBounds( float[] bounds ) {
        minX = bounds[ 0 ];
        maxX = bounds[ 2 ];
        minY = bounds[ 1 ];
        maxY = bounds[ 3 ];

    }

    public void markDirty( ) {
        this.needsLayout = true;

    }

    /**
     * Columns 0 and 2 hold x and columns 1 and 3 hold y. The first segment after resetBounds
     * replaces the sentinels.
     */
    public void expandBounds( float[][] lines ) {
        for ( int i = 0; i < lines.length; i++ ) {
            minX = MathUtils.minFloat( minX, lines[ i ][ 0 ] );
            maxX = MathUtils.max( maxX, lines[ i ][ 0 ] );

            minX = MathUtils.minFloat( minX, lines[ i ][ 2 ] );
            maxX = MathUtils.max( maxX, lines[ i ][ 2 ] );

            minY = MathUtils.minFloat( minY, lines[ i ][ 1 ] );
            maxY = MathUtils.max( maxY, lines[ i ][ 1 ] );

            minY = MathUtils.minFloat( minY, lines[ i ][ 3 ] );
            maxY = MathUtils.max( maxY, lines[ i ][ 3 ] );

        }

    }

    public void setPolygonPoints( String name, float[][] points, boolean modifyBounds ) {
        if ( !polygons.containsKey( name ) ) {
            return;
        }
        polygons.get( name ).setPoints( points, modifyBounds );

    }

    public void setHtmlRotation( String name, float[] placement ) {
        if ( !this.htmlLabels.containsKey( name ) ) {
            return;
        }

        htmlLabels.get( name ).setRotation( placement );

    }

    /**
     * Builds a command such as "1/name"; a name containing slashes therefore addresses several
     * elements.
     */
    public void setTagVisible(String name, boolean val ) {
        if ( val ) {
            this.applyCommands( "1/" + name );
        }

        if ( !val ) {
            this.applyCommands("0/" + name);
        }

    }

    public void setLabelLayout( String labelName, String text, float[] fraction, float[] offset, float textScale, float textSize, boolean visible ) {
        if ( this.labels.containsKey( labelName ) == false ) {
            return;
        }

        PlotLabel label = this.labels.get( labelName );
        label.setLayout( text, fraction, offset, textScale, textSize, visible );

    }

    /**
     * The position is copied from the overlay named by the label's tag at this moment. A later
     * setRotation on that overlay does not move the label until this runs again.
     */
    public void setLabelText( String labelName, String text ) {
        if ( this.labels.containsKey( labelName ) == false ) {
            return;
        }

        PlotLabel label = this.labels.get( labelName );
        HtmlLabel html = this.htmlLabels.get( label.tag );

        PlotLabel plotLabel = this.labels.get( labelName );
        plotLabel.setText( text, html.position );

    }

    /**
     * The index is recorded before construction. The HTML shown is whatever LabelTable.lookup
     * returns for the name.
     */
    public void addHtmlLabel( String name, Context activityContext, Paint pen, float textScale, float[] alignment ) {
        htmlNames.put( htmlNames.size(), name );
        HtmlLabel htmlLabel = new HtmlLabel( name, LabelTable.lookup( name ), activityContext, pen, textScale, alignment );
        htmlLabels.put( name, htmlLabel );
    }

    /**
     * Returns true as soon as any listed name is visible in any map; names found nowhere count as
     * not visible.
     */
    public boolean isTagVisible( String tagList ) {
        String[] tagArray = tagList.split( "/" );

        for ( int i = 0; i < tagArray.length; i++ ) {

            if ( this.htmlLabels.containsKey( tagArray[ i ] ) ) {
                if ( this.htmlLabels.get( tagArray[ i ] ).visible ) {
                    return true;

                }
            }

            if ( this.polygons.containsKey( tagArray[ i ] ) ) {
                if ( this.polygons.get( tagArray[ i ] ).visible ) {
                    return true;

                }
            }

            if ( this.labels.containsKey( tagArray[ i ] ) ) {
                if ( this.labels.get( tagArray[ i ] ).visible ) {
                    return true;
                }
            }

        }

        return false;
    }

}
