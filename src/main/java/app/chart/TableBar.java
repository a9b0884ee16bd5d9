/*
 * Builds one horizontal TableRow of weighted cells (images, text, progress bars, buttons) and
 * routes clicks on them to per-cell ItemListener callbacks. Each add call appends a view and
 * stores its listener under the next integer index. Listener index and child position therefore
 * match while cells are only added through these methods; replaceImage and addSpacer swap the view
 * and listener at a given column. Enabled cells send their clicks to the Context, cast to
 * View.OnClickListener. onViewClick and onTagClick take a clicked view, find its column and call
 * that column's listener. Weights are summed so that applyWeightSum can set the row total.
 */
package app.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvario.android.R;

import java.util.HashMap;

public class TableBar {
    public interface ItemListener {
        /**
         * The return value reports whether the click was consumed; onViewClick and onTagClick pass
         * it back.
         */
        abstract public boolean onItemClick( String tag );
    }

    public TableRow row;
    public Context context;

    /**
     * Column index to listener; indices line up with the row's child positions.
     */
    HashMap< Integer, ItemListener > listeners = new HashMap< Integer, ItemListener> ();

    /**
     * Sum of weights from addView and addTextCell; replaceImage and addSpacer leave it unchanged.
     */
    float totalWeight = 0.0f;

    public TableBar( Context c, int backgroundColor, String style ) {
        context = c;
        row = new TableRow( context );
        // -1 leaves the background unset. -1 is also the int value of opaque white, so white is
        // treated as no color here.
        if ( backgroundColor != -1 ) {
            row.setBackgroundColor( backgroundColor );
        }
        row.setGravity( Gravity.CENTER_HORIZONTAL  |  Gravity.CENTER_VERTICAL );
    }

    /**
     * Disabled views still take a listener slot, so later indices stay aligned with child
     * positions. The zero width with a weight means the cell's width comes from its share of the
     * weight sum.
     */
    private void addView( View view, float weight, boolean enabled, final ItemListener itemListener ) {
        view.setClickable( enabled );
        if ( enabled ) {
            // The Context must implement View.OnClickListener or this cast throws.
            view.setOnClickListener( (View.OnClickListener)context );

        }
        listeners.put( listeners.size(), itemListener );
        row.addView( view, new TableRow.LayoutParams( 0, TableRow.LayoutParams.MATCH_PARENT, weight ) );
        totalWeight += weight;
    }

    /**
     * Call after the last cell is added; setWeightSum sets a chosen total instead.
     */
    public void applyWeightSum( ) {
        row.setWeightSum( totalWeight );
    }

    public void setWeightSum( float tW ) { row.setWeightSum( tW ); }

    public void addImage( int imageId, float imageScale, float weight, boolean enabled, final ItemListener itemListener ) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource( imageId );
        imageView.setScaleX( imageScale );
        imageView.setScaleY( imageScale );
        addView( imageView, weight,  enabled, itemListener );
    }

    /**
     * Replaces the listener at column without touching the view.
     */
    public void setListener( int column, final ItemListener itemListener ) {
        listeners.put( column, itemListener );
    }

    public void addProgressBar(ProgressBar progressBar, float weight, boolean enabled, final ItemListener itemListener) {
        addView( progressBar, weight,  enabled, itemListener );
    }

    public void addText(final TextView textView, float textScale, float weight, boolean enabled, final ItemListener itemListener) {
        textView.setGravity( Gravity.CENTER_VERTICAL  );
        textView.setTextSize( textScale );
        addView( textView, weight, enabled, itemListener );
    }

    public void addTextView( TextView textView, float weight, boolean enabled, final ItemListener itemListener ) {
        addView( textView, weight, enabled, itemListener );

    }

    /**
     * The visible label is the third token from MathUtils.parseTextTokens(name). The listener
     * first makes everything in views[0] visible. When the table has more than one row, it then
     * calls onChanged on the first row's control. It returns what selectByName reports for the
     * full name.
     */
    public void addButton( final String name, final ChartView[] views, final ValueTable table, float weight ) {
        String tokens[] = MathUtils.parseTextTokens( name );
        String label = tokens[2];

        ItemListener itemListener = new ItemListener() {
            @Override
            public boolean onItemClick( String tag ) {
                views[ 0 ].setAllVisibility( true );
                if ( table.rows.size() > 1 ) {
                    table.rows.get( 0 ).control.onChanged( );
                }
                return table.selectByName( name, views );
            }
        };

        String text = "";
        TextView tV = views[ 0 ].createLabel( label, text );

        addTextCell( tV, weight, true, itemListener );
    }

    /**
     * Inserts an empty image at column, then removes the view shifted to column+1, so the cell is
     * replaced in place. Its listener always reports consumed, the image is not clickable, and the
     * method always returns false.
     */
    public boolean addSpacer( int column ) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource( R.drawable.empty );

        ItemListener itemListener = new ItemListener() {
            @Override
            public boolean onItemClick(String tag) {
                boolean consumed = true;
                return consumed;
            }
        };

        listeners.put( column, itemListener );
        row.addView( imageView, column, new TableRow.LayoutParams( 0, TableRow.LayoutParams.MATCH_PARENT, 1.0f ) );
        row.removeViewAt( column+1 );
        imageView.setClickable( false );
        return false;
    }

    /**
     * Same in-place replacement as addSpacer, with a real image. The weight is not added to
     * totalWeight, and the method always returns false.
     */
    public boolean replaceImage( int column, int imageId, float imageScale, float weight, final ItemListener itemListener, boolean enabled ) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource( imageId );
        imageView.setScaleX( imageScale );
        imageView.setScaleY( imageScale );
        listeners.put( column, itemListener );
        row.addView( imageView, column, new TableRow.LayoutParams( 0, TableRow.LayoutParams.MATCH_PARENT, weight ) );
        row.removeViewAt( column+1 );
        imageView.setClickable( enabled );
        if ( enabled ) {
            imageView.setOnClickListener( (View.OnClickListener) context );
        }

        return false;
    }

    /**
     * Checks only the first listeners.size() children; a view not found leaves the result false.
     * The listener always receives the fixed tag noTag.
     */
    public boolean onViewClick( View view ) {
        boolean consumed = false;
        for ( int i = 0; i < listeners.size(); i++ ) {
            View rowView = row.getChildAt( i );
            if ( view == rowView ) {
                ItemListener itemListener = listeners.get( i );
                consumed = itemListener.onItemClick( "noTag" );
                break;
            }
        }
        return consumed;
    }

    /**
     * Unlike other cells this uses MATCH_PARENT width together with the weight. The row's minimum
     * height becomes twice this text's measured height, and each call overwrites the previous
     * minimum.
     */
    public void addTextCell( TextView textView, float weight, boolean enabled, final ItemListener itemListener ) {
        row.addView( textView, new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, weight ) );
        textView.measure( 0, 0 );

        row.setMinimumHeight( 2 * textView.getMeasuredHeight() );

        if ( enabled ) {
            textView.setOnClickListener( (View.OnClickListener)context );
        }

        listeners.put( listeners.size(), itemListener );
        totalWeight += weight;
    }

    /**
     * Works like onViewClick but passes the view's tag as text, so the clicked view must carry a
     * non-null tag.
     */
    public boolean onTagClick( View view ) {
        boolean consumed = false;
        for ( int i = 0; i < listeners.size(); i++ ) {
            View rowView = row.getChildAt( i );
            if ( view == rowView ) {
                ItemListener itemListener = listeners.get( i );
                consumed = itemListener.onItemClick( view.getTag( ).toString( ) );
                break;
            }
        }
        return consumed;
    }


}
