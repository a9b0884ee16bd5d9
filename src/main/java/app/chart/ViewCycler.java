/*
 * Steps through a fixed list of mode names, keeping the current position.
 */
package app.chart;

public class ViewCycler {

    String[] items = {"noBar", "buttons", "views", "table" };
    int index = 0;

    public ViewCycler( String[] items ) {
        this.items = items;
        index = 0;
    }

    public String current() {
        return items[ index ];
    }

    /**
     * Past the end wraps to 0, and below 0 clamps to 0: with four items, index 3 plus 1 gives 0,
     * and index 0 minus 1 also gives 0.
     */
    public String advance( int increment ) {
        index += increment;

        if ( index >= items.length ) {
            index = 0;
        }

        if ( index < 0 ) {
            index = 0;
        }

        return items[ index ];
    }
}
