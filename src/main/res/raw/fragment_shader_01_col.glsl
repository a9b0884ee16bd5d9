precision mediump float;

struct Spot
{
	vec3 position;
	float intensity;
	vec4 color;
};

uniform vec4 u_Ambientlight;
uniform int u_nSpots;
uniform Spot u_Spots[3];
// The alpha arrives in u_Color.a: renderColored sets no u_Alpha.
uniform vec4 u_Color;

varying vec3 v_Position;
varying vec3 v_Normal;

void main()
{
	vec3 normal = normalize(v_Normal);
	vec3 light = u_Ambientlight.rgb;
	for (int i = 0; i < 3; i++)
	{
		if (i < u_nSpots)
		{
			float diffuse = max(dot(normal, normalize(u_Spots[i].position - v_Position)), 0.0);
			light += u_Spots[i].color.rgb * u_Spots[i].intensity * diffuse;
		}
	}
	gl_FragColor = vec4(u_Color.rgb * light, u_Color.a);
}
