/*
 * Holds named colours in two forms: packed Android colour ints parsed from hex strings, and RGBA
 * float arrays with channels from 0 to 1. Constructing a ColorPalette fills the shared static
 * table that maps a set name to an array of those float colours. getColorSet looks a name up there
 * and falls back to the "default" set, with a toast, for unknown names. Sets hold references to
 * the public float arrays, so one array object appears in many sets and in the public field that
 * names it.
 */
package app.chart;

import android.graphics.Color;

import java.util.HashMap;

/**
 * Every field is static, so the constructor serves only to fill colorTable, and each further
 * construction puts the same keys again, replacing the earlier outer arrays.
 */
public class ColorPalette{

    /**
     * Color.parseColor turns a six-digit hex string into an ARGB int with alpha fully opaque.
     * These fields are listed in descending order of hex code.
     */
    public static int ivory = Color.parseColor("#FFFFF0");
    public static int lightYellow = Color.parseColor("#FFFFE0");
    public static int snow = Color.parseColor("#FFFAFA");
    public static int floralWhite = Color.parseColor("#FFFAF0");
    public static int lemonChiffon = Color.parseColor("#FFFACD");
    public static int cornsilk = Color.parseColor("#FFF8DC");
    public static int seaShell = Color.parseColor("#FFF5EE");
    public static int lavenderBlush = Color.parseColor("#FFF0F5");
    public static int papayaWhip = Color.parseColor("#FFEFD5");
    public static int blanchedAlmond = Color.parseColor("#FFEBCD");
    public static int mistyRose = Color.parseColor("#FFE4E1");
    public static int bisque = Color.parseColor("#FFE4C4");
    public static int moccasin = Color.parseColor("#FFE4B5");
    public static int navajoWhite = Color.parseColor("#FFDEAD");
    public static int peachPuff = Color.parseColor("#FFDAB9");
    public static int gold = Color.parseColor("#FFD700");
    public static int pink = Color.parseColor("#FFC0CB");
    public static int lightPink = Color.parseColor("#FFB6C1");
    public static int orange = Color.parseColor("#FFA500");
    public static int lightSalmon = Color.parseColor("#FFA07A");
    public static int darkOrange = Color.parseColor("#FF8C00");
    public static int coral = Color.parseColor("#FF7F50");
    public static int hotPink = Color.parseColor("#FF69B4");
    public static int tomato = Color.parseColor("#FF6347");
    public static int orangeRed = Color.parseColor("#FF4500");
    public static int deepPink = Color.parseColor("#FF1493");
    /**
     * Same value as magenta, so the two ints compare equal.
     */
    public static int magenta = Color.parseColor("#FF00FF");
    public static int fuchsia = Color.parseColor("#FF00FF");
    public static int oldLace = Color.parseColor("#FDF5E6");
    public static int lightGoldenrodYellow = Color.parseColor("#FAFAD2");
    public static int linen = Color.parseColor("#FAF0E6");
    public static int antiqueWhite = Color.parseColor("#FAEBD7");
    public static int salmon = Color.parseColor("#FA8072");
    public static int ghostWhite = Color.parseColor("#F8F8FF");
    public static int mintCream = Color.parseColor("#F5FFFA");
    public static int whiteSmoke = Color.parseColor("#F5F5F5");
    public static int beige = Color.parseColor("#F5F5DC");
    public static int wheat = Color.parseColor("#F5DEB3");
    public static int sandyBrown = Color.parseColor("#F4A460");
    public static int azure = Color.parseColor("#F0FFFF");
    public static int honeyDew = Color.parseColor("#F0FFF0");
    public static int aliceBlue = Color.parseColor("#F0F8FF");
    public static int khaki = Color.parseColor("#F0E68C");
    public static int lightCoral = Color.parseColor("#F08080");
    public static int paleGoldenrod = Color.parseColor("#EEE8AA");
    public static int violet = Color.parseColor("#EE82EE");
    public static int darkSalmon = Color.parseColor("#E9967A");
    public static int lavender = Color.parseColor("#E6E6FA");
    public static int lightCyan = Color.parseColor("#E0FFFF");
    public static int burlyWood = Color.parseColor("#DEB887");
    public static int plum = Color.parseColor("#DDA0DD");
    public static int gainsboro = Color.parseColor("#DCDCDC");
    public static int crimson = Color.parseColor("#DC143C");
    public static int paleVioletRed = Color.parseColor("#DB7093");
    public static int goldenRod = Color.parseColor("#DAA520");
    public static int orchid = Color.parseColor("#DA70D6");
    public static int thistle = Color.parseColor("#D8BFD8");
    /**
     * The Color suffix keeps this int apart from the float[] field named tan below; grayColor,
     * darkGrayColor, yellowGreenColor and tealColor follow the same pattern.
     */
    public static int tanColor = Color.parseColor("#D2B48C");
    public static int chocolate = Color.parseColor("#D2691E");
    public static int peru = Color.parseColor("#CD853F");
    public static int indianRed = Color.parseColor("#CD5C5C");
    public static int mediumVioletRed = Color.parseColor("#C71585");
    public static int silver = Color.parseColor("#C0C0C0");
    public static int darkKhaki = Color.parseColor("#BDB76B");
    public static int rosyBrown = Color.parseColor("#BC8F8F");
    public static int mediumOrchid = Color.parseColor("#BA55D3");
    public static int darkGoldenRod = Color.parseColor("#B8860B");
    public static int fireBrick = Color.parseColor("#B22222");
    public static int powderBlue = Color.parseColor("#B0E0E6");
    public static int lightSteelBlue = Color.parseColor("#B0C4DE");
    public static int paleTurquoise = Color.parseColor("#AFEEEE");
    public static int greenYellow = Color.parseColor("#ADFF2F");
    public static int lightBlue = Color.parseColor("#ADD8E6");
    public static int darkGrayColor = Color.parseColor("#A9A9A9");
    public static int brown = Color.parseColor("#A52A2A");
    public static int sienna = Color.parseColor("#A0522D");
    public static int yellowGreenColor = Color.parseColor("#9ACD32");
    public static int darkOrchid = Color.parseColor("#9932CC");
    public static int paleGreen = Color.parseColor("#98FB98");
    public static int darkViolet = Color.parseColor("#9400D3");
    public static int mediumPurple = Color.parseColor("#9370DB");
    public static int lightGreen = Color.parseColor("#90EE90");
    public static int darkSeaGreen = Color.parseColor("#8FBC8F");
    public static int saddleBrown = Color.parseColor("#8B4513");
    public static int darkMagenta = Color.parseColor("#8B008B");
    public static int darkRed = Color.parseColor("#8B0000");
    public static int blueViolet = Color.parseColor("#8A2BE2");
    public static int lightSkyBlue = Color.parseColor("#87CEFA");
    public static int skyBlue = Color.parseColor("#87CEEB");
    public static int grayColor = Color.parseColor("#808080");
    public static int olive = Color.parseColor("#808000");
    public static int purple = Color.parseColor("#800080");
    public static int maroon = Color.parseColor("#800000");
    public static int aquamarine = Color.parseColor("#7FFFD4");
    public static int chartreuse = Color.parseColor("#7FFF00");
    public static int lawnGreen = Color.parseColor("#7CFC00");
    public static int mediumSlateBlue = Color.parseColor("#7B68EE");
    public static int lightSlateGray = Color.parseColor("#778899");
    public static int slateGray = Color.parseColor("#708090");
    public static int oliveDrab = Color.parseColor("#6B8E23");
    public static int slateBlue = Color.parseColor("#6A5ACD");
    public static int dimGray = Color.parseColor("#696969");
    public static int mediumAquaMarine = Color.parseColor("#66CDAA");
    public static int cornFlowerBlue = Color.parseColor("#6495ED");
    public static int cadetBlue = Color.parseColor("#5F9EA0");
    public static int darkOliveGreen = Color.parseColor("#556B2F");
    public static int indigo = Color.parseColor("#4B0082");
    public static int mediumTurquoise = Color.parseColor("#48D1CC");
    public static int darkSlateBlue = Color.parseColor("#483D8B");
    public static int steelBlue = Color.parseColor("#4682B4");
    public static int royalBlue = Color.parseColor("#4169E1");
    public static int turquoise = Color.parseColor("#40E0D0");
    public static int mediumSeaGreen = Color.parseColor("#3CB371");
    public static int limeGreen = Color.parseColor("#32CD32");
    public static int darkSlateGray = Color.parseColor("#2F4F4F");
    public static int seaGreen = Color.parseColor("#2E8B57");
    public static int forestGreen = Color.parseColor("#228B22");
    public static int lightSeaGreen = Color.parseColor("#20B2AA");
    public static int dodgerBlue = Color.parseColor("#1E90FF");
    public static int midnightBlue = Color.parseColor("#191970");
    /**
     * Same hex as cyan on the next line.
     */
    public static int aqua = Color.parseColor("#00FFFF");
    public static int cyan = Color.parseColor("#00FFFF");
    public static int springGreen = Color.parseColor("#00FF7F");
    public static int lime = Color.parseColor("#00FF00");
    public static int mediumSpringGreen = Color.parseColor("#00FA9A");
    public static int darkTurquoise = Color.parseColor("#00CED1");
    public static int deepSkyBlue = Color.parseColor("#00BFFF");
    public static int darkCyan = Color.parseColor("#008B8B");
    public static int tealColor = Color.parseColor("#008080");
    public static int darkGreen = Color.parseColor("#006400");
    public static int mediumBlue = Color.parseColor("#0000CD");
    public static int darkBlue = Color.parseColor("#00008B");
    public static int navy = Color.parseColor("#000080");

    /**
     * Each array is red, green, blue, alpha in the range 0 to 1. The primaries use 0.6 rather than
     * full intensity, and black is 0.1 rather than 0. These are shared mutable arrays: writing
     * into one changes every colour set that holds it.
     */
    public static float[] white = new float[] {1f,1f,1f,1f};
    public static float[] green = new float[] {0f,0.6f,0f,1f};
    public static float[] red = new float[] {0.6f,0f,0f,1f};
    public static float[] blue = new float[] {0f,0f,0.6f,1f};
    public static float[] gray = new float[] {0.5f,0.5f,0.5f,1.0f};
    /**
     * Same values as gray but a distinct array, so the two compare unequal by reference and can be
     * changed independently.
     */
    public static float[] silverGray = new float[] {0.5f,0.5f,0.5f,1.0f};
    public static float[] darkGray = new float[] {0.3f,0.3f,0.3f,1.0f};
    public static float[] yellow = new float[] {0.6f,0.6f,0f,1f};
    public static float[] tan = new float[] {0.87f,0.72f,0.53f,1f};
    public static float[] black = new float[] {0.1f,0.1f,0.1f,1f};
    public static float[] yellowGreen = new float[] {0.6f,0.8f,0.1f,1f};
    public static float[] teal = new float[] {0f,0.8f,0.8f,1f};
    /**
     * The four translucent colours use 0.8 intensity with alpha 0.5, so they need blending enabled
     * to show as see-through.
     */
    public static float[] translucentRed = new float[] {0.8f,0f,0f,0.5f};
    public static float[] translucentGreen = new float[] {0f,0.8f,0f,0.5f};
    public static float[] translucentBlue = new float[] {0f,0f,0.8f,0.5f};
    public static float[] translucentYellow = new float[] {0.8f,0.8f,0f,0.5f};

    /**
     * Static, so every instance and getColorSet share one map; it stays empty until some
     * ColorPalette has been constructed.
     */
    static HashMap<String,float[][] > colorTable = new HashMap< String,float[][] >();

    /**
     * Sets have one, three, four, five or eight entries depending on the name. The code here does
     * not say how callers index them, so keep the entry count of an existing name unchanged unless
     * every caller is checked.
     */
    public ColorPalette(){
        // This key doubles as the fallback in getColorSet, so removing or renaming it makes every
        // unknown name return null.
        colorTable.put("default",             new float[][] { green, blue, red });
        colorTable.put("stoneWall",             new float[][] { green, blue, red });
        colorTable.put("white",             new float[][] { white });
        colorTable.put("green",             new float[][] { green });
        colorTable.put("red",               new float[][] { red });
        colorTable.put("blue",             new float[][] { blue });
        colorTable.put("yellow",            new float[][] { yellow });
        colorTable.put("black",             new float[][] { black });
        colorTable.put("grey",              new float[][] { gray });
        colorTable.put("pvc_gray",              new float[][] { gray });
        colorTable.put("modelDefault",    new float[][] { green, blue, red });
        colorTable.put("modelType_01",    new float[][] { blue, blue, red });
        colorTable.put("modelType_02",    new float[][] { gray, blue, red });
        colorTable.put("modelType_03",    new float[][] { red, blue, red });
        colorTable.put("rackDefault",     new float[][] { silverGray, blue, red });
        // Five entries, where the first and last are the same red array.
        colorTable.put("pinionDefault",   new float[][] {red,green,blue,yellow,red} );
        colorTable.put("pinionLowQuality",   new float[][] {red,green,blue,yellow,red} );
        colorTable.put("pinionMediumQuality",   new float[][] {red,green,blue,yellow,red} );
        colorTable.put("pencilDefault",   new float[][] { red, tan, red });
        colorTable.put("pencilRed",   new float[][] { red, tan, red });
        colorTable.put("smithDefault",   new float[][] { silverGray });
        // The arrow sets use inline arrays rather than the shared fields, so changing red does not
        // change arrowRed even though their values match.
        colorTable.put("arrowRed",         new float[][] { {0.6f,0f,0f,1f} });
        colorTable.put("arrowGreen",       new float[][] { {0f,0.5f,0f,1f} });
        colorTable.put("arrowCyan",        new float[][] { {0f,0.6f,0.6f,1f} });
        colorTable.put("planeGray",        new float[][] { silverGray });
        // Three entries mixing teal, red and darkGray, unlike the silver, blue and red triples
        // used by the model, rack, screw flange and bend beam sets.
        colorTable.put("fieldStandard",        new float[][] { teal, red, darkGray });
        colorTable.put("threadDefault",        new float[][] { green });
        colorTable.put("tubeDefault",        new float[][] { red, green, blue, yellow });
        colorTable.put("stlModelRed",        new float[][] { red });
        colorTable.put("stlModelBlue",        new float[][] { blue });
        colorTable.put("screwFlange1",        new float[][] { silverGray, blue, red });
        colorTable.put("screwFlange2",        new float[][] { silverGray, blue, red });
        colorTable.put("bendBeam1",        new float[][] { silverGray, blue, red });
        colorTable.put("bendBeam2",        new float[][] { silverGray, blue, red });
        colorTable.put("bendBeam3",        new float[][] { silverGray, silverGray, silverGray });
        // Eight entries cycling the four translucent colours twice; sphereSteel and
        // sphereAluminium below repeat exactly this sequence.
        colorTable.put("sphereDefault",        new float[][] { translucentRed, translucentGreen, translucentBlue, translucentYellow,
                translucentRed, translucentGreen, translucentBlue, translucentYellow } );
        colorTable.put("sphereSteel",        new float[][] { translucentRed, translucentGreen, translucentBlue, translucentYellow,
                translucentRed, translucentGreen, translucentBlue, translucentYellow } );
        colorTable.put("sphereAluminium",        new float[][] { translucentRed, translucentGreen, translucentBlue, translucentYellow,
                translucentRed, translucentGreen, translucentBlue, translucentYellow } );
        // Alternates yellow and black across eight entries; compass_01 uses the same pattern.
        colorTable.put("spherePitchPoint", new float[][] { yellow, black, yellow, black, yellow, black, yellow, black } );
        colorTable.put("sphereType_01",        new float[][] { yellow, yellow, yellow, yellow, yellow, yellow, yellow, yellow } );
        colorTable.put("compass_01",        new float[][] { yellow, black, yellow, black, yellow, black, yellow, black} );
        // All eight entries point at the one translucentRed array.
        colorTable.put("sphereType_01T",        new float[][] { translucentRed, translucentRed, translucentRed, translucentRed,
                translucentRed, translucentRed, translucentRed, translucentRed } );
        colorTable.put("sphereType_02",    new float[][] { white, white, white, white, white, white, white, white } );
        colorTable.put("millimeterPaper",    new float[][] { red });
        colorTable.put("compass_rose_01",    new float[][] { gray });
        colorTable.put("lack_schwarz_01",    new float[][] { darkGray });
        colorTable.put("lightGray",    new float[][] { silverGray });
        colorTable.put("brass",    new float[][] { yellowGreen });
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes the
     * table and the shared colour fields.
     */
    public static float[][] getColorSet(String colorName){
        float[][] retColors;
        // containsKey followed by get costs two lookups; a name mapped to null would still count
        // as known here.
        if (colorTable.containsKey(colorName)){
            retColors = colorTable.get(colorName);
        } else {
            // An unknown name is reported by toast and not thrown, so callers always continue with
            // the fallback set.
            MathUtils.showToast("colorName <"+ colorName+"> unKnown");
            // If no ColorPalette has been constructed yet, the table is empty and this lookup
            // returns null as well.
            retColors = colorTable.get("default");
        }
        return retColors;
    }

}
