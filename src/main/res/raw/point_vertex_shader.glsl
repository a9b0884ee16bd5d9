uniform mat4 u_MVPMatrix;
uniform float u_intensity;

attribute vec4 a_Position;

void main()
{
	gl_Position = u_MVPMatrix * a_Position;
	gl_PointSize = 10.0 * u_intensity;
}
