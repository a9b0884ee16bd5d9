/*
 * Compiles and links OpenGL ES 2.0 shader programs and keeps a static registry of shader sources.
 * Creating an instance fills that registry: each key maps to a vertex source resource id, a
 * fragment source resource id and a MathUtils shader kind. The registry stays empty until the
 * first instance is made. compileShader turns source text into a shader id, and linkProgram joins
 * two such ids into a program. Both return 0 on failure after logging the driver's message and
 * deleting the failed object, and both need a current GL context on the calling thread.
 */
package app.chart;

import android.opengl.GLES20;
import android.util.Log;

import com.elvario.android.R;

import java.util.HashMap;

public class ShaderHelper {
    public  static HashMap< String, int[] > shaders = new HashMap< String, int[] > ();

    public ShaderHelper( ) {
        // Each array is {vertex resource, fragment resource, shader kind}; making another instance
        // rewrites the same three keys.
        shaders.put( "t1",  new int[] { R.raw.vertex_shader_01_tex,   R.raw.fragment_shader_01_tex,   MathUtils.SHADER_TEXTURED } );
        shaders.put( "c1",  new int[] { R.raw.vertex_shader_01_col,   R.raw.fragment_shader_01_col,   MathUtils.SHADER_COLORED  } );
        shaders.put( "l1",  new int[] { R.raw.line_vertex_shader,     R.raw.line_fragment_shader,     MathUtils.SHADER_LINES } );
    }

    public static int linkProgram(int vertexShaderId, int fragmentShaderId, String[] aryAttributes) {
        int programId = GLES20.glCreateProgram();

        if (programId != 0) {
            GLES20.glAttachShader(programId, vertexShaderId);
            GLES20.glAttachShader(programId, fragmentShaderId);

            if (aryAttributes != null) {
                // Bind the attribute in the list to its location,
                // it's index in the array plus zero.
                for (int i = 0; i < aryAttributes.length; i++) {
                    GLES20.glBindAttribLocation( programId, i, aryAttributes[i] );
                }
            }
            // Attribute bindings take effect only at link time, so they must come before this
            // call.
            GLES20.glLinkProgram(programId);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

            if ( linkStatus[0] == 0 ) {
                Log.e( "ShaderHelper",  "Error compiling program: " + GLES20.glGetProgramInfoLog(programId) );
                GLES20.glDeleteProgram(programId);
                programId = 0;
            }
        } //if program not null
        return programId;
    }

    /**
     * type is GL_VERTEX_SHADER or GL_FRAGMENT_SHADER. A result of 0 means creation or compilation
     * failed.
     */
    public static int compileShader(int type, String shaderCode) {
        final int shaderId = GLES20.glCreateShader(type);
        if (shaderId != 0) {
            GLES20.glShaderSource(shaderId, shaderCode);
            GLES20.glCompileShader(shaderId);

            final int compileStatus[] = new int[1];
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if ( compileStatus[0] == 0 ) {
                Log.e( "ShaderHelper", "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderId) );
                GLES20.glDeleteShader(shaderId);
                return 0;
            }
        }
        return shaderId;
    }

}
