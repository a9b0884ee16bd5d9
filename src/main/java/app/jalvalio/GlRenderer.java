/*
 * Draws one GL point whose placement comes from a named sample function, and blends between two
 * such functions after a state change. The constructor parses a tokenized line into a ShaderState
 * and picks the active function from the map filled by registerStates. switchState swaps in a new
 * function, keeps the old one as fallback and starts tweens. Each draw calls computeState, which
 * samples the active function, or a weighted sum of both while scaleTrack runs, and turns the six
 * values into translation and rotation.
 */
package app.jalvalio;

import android.opengl.Matrix;

import app.chart.ColorPalette;
import app.chart.MathUtils;
import app.chart.Tween;

import java.util.HashMap;

import static android.opengl.GLES20.*;

public class GlRenderer {

  private int mvpLocation;
  private int positionLocation;
  private int colorLocation;
  private int intensityLocation;

  private float[] modelMatrix = new float[16];
  private float[] mvpMatrix   = new float[16];

  /**
   * Homogeneous origin point (w = 1) that draw transforms into position, which afterwards holds
   * the point's world-space location.
   */
  private float[] origin      = { 0, 0, 0, 1 };
  public float[]  position    = { 0, 0, 0, 1 };

  public HashMap<String, Scene.SampleFunction> stateFunctions;

  public ShaderState  state;

  /**
   * Kept when the constructor's state name is not in the map: it returns translation 1, 1, 1 and
   * no rotation.
   */
  public Scene.SampleFunction activeFunction  = new Scene.SampleFunction(){
    @Override
    public float[] sample( float frame, float val ){
      return( new float[] { 1, 1, 1, 0, 0, 0 } );
    }
  };
  public Scene.SampleFunction fallbackFunction= new Scene.SampleFunction(){
    @Override
    public float[] sample( float frame, float val ){
      return( new float[] { 1, 1, 1, 0, 0, 0 } );
    }
  };

  /**
   * lineTokens needs at least seven entries; 2 to 6 are the label, state name, palette, intensity
   * and a float list used as the offset.
   */
  public GlRenderer( String[] lineTokens ){
    stateFunctions = new HashMap<String, Scene.SampleFunction>();
    String styleLabel         = MathUtils.stripSpaces( lineTokens[2] );
    String stateName          = MathUtils.stripSpaces( lineTokens[3] );
    String palette            = MathUtils.stripSpaces( lineTokens[4] );
    String strBuffer          = MathUtils.stripSpaces( lineTokens[5] );
    float[] defaultValue      = { MathUtils.parseFloatOr( strBuffer, 1 ) };
    float[] offset            = MathUtils.parseFloatList( MathUtils.stripSpaces( lineTokens[6] ));

    // Only the first color of the palette's set is taken as the starting color.
    float[] defaultColors = ColorPalette.getColorSet( palette )[0];

    state = new ShaderState( styleLabel, stateName, defaultValue, defaultColors, offset );

    registerStates();

    if ( stateFunctions.containsKey( stateName ))
      activeFunction = stateFunctions.get( stateName );

  }

  private void registerStates(){
    // Each function returns translation from state.offset, read at sample time, then rotation
    // angles about X, Y and Z; "static" and "F0" hold still, and F1, F2, F3 put the frame into the
    // X, Y or Z angle.
    stateFunctions.put("static", new Scene.SampleFunction() {
      @Override
      public float[] sample(float deg, float defaultValue) {
        return(new float[]{state.offset[0], state.offset[1], state.offset[2],  0, 0, 0 } );
      }
    });

    stateFunctions.put( "F0", new Scene.SampleFunction(){
      @Override
      public float[] sample( float frame, float val ){
        return( new float[]{ state.offset[0], state.offset[1], state.offset[2],  0, 0, 0 } );
      }
    });

    stateFunctions.put( "F1", new Scene.SampleFunction(){
      @Override
      public float[] sample( float frame, float val ){
        return( new float[]{ state.offset[0], state.offset[1], state.offset[2],  frame, 0, 0 } );
      }
    });

    stateFunctions.put( "F2", new Scene.SampleFunction(){
      @Override
      public float[] sample( float frame, float val ){
        return( new float[]{ state.offset[0], state.offset[1], state.offset[2],  0, frame, 0 } );
      }
    });

    stateFunctions.put( "F3", new Scene.SampleFunction(){
      @Override
      public float[] sample( float frame, float val ){
        return( new float[]{ state.offset[0], state.offset[1], state.offset[2],  0, 0, frame } );
      }
    });

  }

  public void draw( float[] viewMatrix, float[] cameraMatrix, float totalFrames, int[] programs ){
    glEnable(GL_CULL_FACE);    // allow the removal of hidden faces
    glEnable(GL_DEPTH_TEST);

    float[] values = computeState( totalFrames );
    // Locations are looked up on programs[3] on every draw rather than cached, so programs must
    // hold a linked program at index 3.
    mvpLocation       = glGetUniformLocation( programs[3], "u_MVPMatrix");
    positionLocation  = glGetAttribLocation(programs[3], "a_Position");
    colorLocation     = glGetUniformLocation(programs[3], "u_Color");
    intensityLocation = glGetUniformLocation(programs[3], "u_intensity");

    // Rotate about the X, Y and Z axes, then translate by the offset
    Matrix.setIdentityM( modelMatrix, 0 );
    // Because rotateM and translateM post-multiply, a point is translated first and then rotated
    // about Z, Y and X, so the offset orbits the origin as the angles change.
    Matrix.rotateM( modelMatrix, 0, values[3], 1.0f, 0, 0 );
    Matrix.rotateM( modelMatrix, 0, values[4], 0, 1.0f, 0 );
    Matrix.rotateM( modelMatrix, 0, values[5], 0, 0, 1.0f );
    Matrix.translateM( modelMatrix, 0, values[0], values[1], values[2] );

    Matrix.multiplyMV( position, 0, modelMatrix, 0, origin, 0);
    Matrix.multiplyMM( mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
    // multiplyMM must not write into one of its inputs, so the clone keeps the view-model product
    // intact while camera * view * model is written.
    Matrix.multiplyMM( mvpMatrix, 0, cameraMatrix, 0, mvpMatrix.clone(), 0);

    glUseProgram( programs[3] );
    glUniformMatrix4fv( mvpLocation, 1, false, mvpMatrix, 0);
    // With the attribute array disabled, the single point takes this constant position, and the
    // model matrix moves it.
    glVertexAttrib3f(positionLocation, origin[0], origin[1], origin[2]);
    glUniform4f(colorLocation, state.color[0], state.color[1], state.color[2], state.color[3]);
    glUniform1f(intensityLocation, state.params[0]);
    glDisableVertexAttribArray(positionLocation);
    glDrawArrays(GL_POINTS, 0, 1);
  }

  public boolean switchState( ShaderState args, int frames ){
    // Unknown state names return false and leave the state untouched.
    if ( ! stateFunctions.containsKey( args.stateName ))
      return( false );

    // This must run before activeFunction is overwritten below, so the fallback is the function of
    // the state being left, the default one when the constructor's state name is not registered.
    fallbackFunction= activeFunction;
    activeFunction  = stateFunctions.get( args.stateName );

    // Each tween runs from the current values to the target's over the given frame count;
    // scaleTrack alone drives the blend weight read in computeState.
    state.colorTrack  = new Tween( state.color, args.color, frames, "F0" );
    state.paramTrack  = new Tween( state.params, args.params, frames, "F0" );
    state.offsetTrack = new Tween( state.offset, args.offset, frames, "F0" );
    state.scaleTrack = new Tween( frames, "F0" );

    state.label       = args.label;
    state.stateName       = args.stateName;
    return( true );
  }

  float[] computeState( float val ){
    // The frame count wraps at 360 so F1 to F3 turn through one full rotation, e.g. 370 becomes 10
    // degrees.
    val = val % 360;
    if ( this.state.scaleTrack.isFinished() )
      return activeFunction.sample( val, 0 );

    // Blend the active state with the previous one by the transition progress
    float[] scales = this.state.scaleTrack.getCurrent();
    // With scales[0] = 0.25, an active X angle of 40 and a fallback of 0, the blend gives 0.25 *
    // 40 + 0.75 * 0 = 10.
    float[] targetValues = MathUtils.multiplyByScalar( scales[0], activeFunction.sample( val, 0 ));
    float[] fallbackValues = MathUtils.multiplyByScalar( 1 - scales[0], fallbackFunction.sample( val, 0 ));

    return( MathUtils.arraySum( targetValues, fallbackValues ) );
  }

  public class ShaderState {
    public String  stateName = "static";
    public String  label;
    public float[] color    = { 0, 0, 0, 0 };
    public float[] params   = { 1 };
    public float[] offset   = { 0, 0, 0 };

    public Tween           colorTrack  = new Tween();
    public Tween           paramTrack  = new Tween();
    public Tween           offsetTrack = new Tween();
    public Tween           scaleTrack  = new Tween();

    /**
     * Arrays are copied element by element, so later writes to the caller's arrays do not reach
     * this state.
     */
    public ShaderState( String label, String stateName, float[] params, float[] color, float[] offset ){

      this.label     = MathUtils.stripSpaces( label );
      this.stateName = MathUtils.stripSpaces( stateName );

      int rank        = offset.length;
      this.offset     = new float[ rank ];
      for ( int i = 0; i < rank; i++ )
        this.offset[i] = offset[i];

      rank          = params.length;
      this.params   = new float[ rank ];
      for ( int i = 0; i < rank; i++ )
        this.params[i] = params[i];

      rank        = color.length;
      this.color  = new float[ rank ];
      for ( int i = 0; i < rank; i++ )
        this.color[i] = color[i];

    }

    /**
     * draw reads color and params[0] directly, so values the tracks write here show on the next
     * draw.
     */
    public void applyValues(){
      colorTrack.interpolateInto( color );
      paramTrack.interpolateInto( params );
      offsetTrack.interpolateInto( offset );
    }
  }

}
